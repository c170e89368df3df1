/*
 * Holds a random number string together with its encrypted form. The fields are public and
 * readable through getters, while the setters are package-private.
 */
package com.lorvatix.mobile.sipkeyboard;

public final class RandomNumData {
  public String randomNum;
  public String encryptRandomNum;

  public final String getRandomNum() {
    return this.randomNum;
  }

  final void setEncryptRandomNum(String encryptRandomNum) {
    this.encryptRandomNum = encryptRandomNum;
  }

  public final String getEncryptRandomNum() {
    return this.encryptRandomNum;
  }

  final void setRandomNum(String randomNum) {
    this.randomNum = randomNum;
  }
}
