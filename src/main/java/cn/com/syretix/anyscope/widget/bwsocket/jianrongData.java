/*
 * Holds one ANGLE_VAL string with a plain getter and setter.
 */
package cn.com.syretix.anyscope.widget.bwsocket;

public class jianrongData {


    private String ANGLE_VAL;

    public String getANGLE_VAL() {
        return ANGLE_VAL;
    }

    public void setANGLE_VAL(String ANGLE_VAL) {
        this.ANGLE_VAL = ANGLE_VAL;
    }
}
