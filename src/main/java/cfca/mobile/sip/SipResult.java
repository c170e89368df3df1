/*
 * Holds the encrypted password and encrypted client random that SipBox.getValue fills in; fields
 * and setters are package-level, so only this package can write them.
 */
package cfca.mobile.sip;

public class SipResult {

    String encryptPassword;
    String encryptRandomNum;

    final void setEncryptRandomNum(String rand) {
        encryptRandomNum = rand;
    }

    final void setEncryptPassword(String psw) {
        encryptPassword = psw;
    }

    /**
     * 获取密码的加密值
     * 
     * @return 密码加密值
     */
    public String getEncryptPassword() {
        return encryptPassword;
    }

    /**
     * 获取密码加密随机数
     * 
     * @return 加密随机数
     */
    public String getEncryptRandomNum() {
        return encryptRandomNum;
    }

}
