/*
 * Holds one robot's state as a mutable bean, with a getter and setter pair per field and no checks
 * on the values. AddAppointmentFragment takes a bean from Global.mRobotList and sends getId as the
 * target serial, then matches it against the To header of the reply. Text fields start as empty
 * strings rather than null, so callers can compare them without a null check.
 */
package com.ralmenix.android.roomba.entity;

public class RobotInfoBean {
    private String id = "";
    private String name = "";
    /**
     * Starts at "1" rather than empty, so a new bean reports that value until setOnlineState is
     * called.
     */
    private String onlineState = "1";
    private String workingState = "";
    private String operationMode = "";
    private String workingMode = "";
    private String fanSpeed = "";
    private String movingDirection = "";
    private String area = "";
    private String speechControl = "";
    /**
     * Starts at -1 rather than 0, so a value that was never set differs from a real zero;
     * powerDetails and msgSeq follow the same rule.
     */
    private int power = -1;
    private int powerDetails = -1;
    private String faultMessage = "";
    /**
     * Only setSelect changes this flag, and no other field depends on it.
     */
    private boolean select = false;
    /**
     * The capitalised name means setComponent can assign it without "this", because its parameter
     * is the lowercase component.
     */
    private String Component = "";
    private String type = "";
    private String wifiVer = "";
    private String mcuVer = "";
    /**
     * setIP's parameter has the same name as this field, so the setter needs "this.IP" to reach
     * the field.
     */
    private String IP = "";
    private int msgSeq = -1;

    public String getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(String onlineState) {
        this.onlineState = onlineState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWorkingState() {
        return workingState;
    }

    public void setWorkingState(String workingState) {
        this.workingState = workingState;
    }

    public String getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(String operationMode) {
        this.operationMode = operationMode;
    }

    public String getWorkingMode() {
        return workingMode;
    }

    public void setWorkingMode(String workingMode) {
        this.workingMode = workingMode;
    }

    public String getFanSpeed() {
        return fanSpeed;
    }

    public void setFanSpeed(String fanSpeed) {
        this.fanSpeed = fanSpeed;
    }

    public String getMovingDirection() {
        return movingDirection;
    }

    public void setMovingDirection(String movingDirection) {
        this.movingDirection = movingDirection;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getSpeechControl() {
        return speechControl;
    }

    public void setSpeechControl(String speechControl) {
        this.speechControl = speechControl;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public String getFaultMessage() {
        return faultMessage;
    }

    public void setFaultMessage(String faultMessage) {
        this.faultMessage = faultMessage;
    }

    public String getComponent() {
        return Component;
    }

    public void setComponent(String component) {
        Component = component;
    }

    public int getPowerDetails() {
        return powerDetails;
    }

    public void setPowerDetails(int powerDetails) {
        this.powerDetails = powerDetails;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWifiVer() {
        return wifiVer;
    }

    public void setWifiVer(String wifiVer) {
        this.wifiVer = wifiVer;
    }

    public String getMcuVer() {
        return mcuVer;
    }

    public void setMcuVer(String mcuVer) {
        this.mcuVer = mcuVer;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public int getMsgSeq() {
        return msgSeq;
    }

    public void setMsgSeq(int msgSeq) {
        this.msgSeq = msgSeq;
    }
}
