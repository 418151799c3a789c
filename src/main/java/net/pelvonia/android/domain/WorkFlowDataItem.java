/*
 * Serializable bean for one workflow entry, with private fields reached only through getters and
 * setters. It carries the work id, name, dates, the current node, sign and status values, choice
 * state, data and department, the allowed-step and default-user strings, and a saved list
 * position. Three boolean flags (waiting for me, can operate, can go back) start false until set,
 * while canPass is a string. Only setDate transforms its input, and every other setter stores the
 * value as given.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

import net.pelvonia.android.utilities.ToolHelper;

public class WorkFlowDataItem implements Serializable {
    private String workId;
    private String name;
    private String date;
    private String handlerDate;
    private String currentNodeName;
    private String currentSignId;
    private String currentNodeId;
    private String currentStatus;
    private String currentOpState;
    private String chooseState;
    private String chooseData;
    private String chooseDep;
    //保存工作流列表阅读过后的位置
    private int listViewPosition;
    //是否等待操作
    private boolean isWaitForMe = false;
    //是否可以进行操作
    private boolean canOp = false;
    private boolean canBack = false;
    /**
     * Held as a String, unlike the boolean canOp and canBack, so callers compare text rather than
     * test a flag.
     */
    private String canPass;
    //保存可选的流程步骤
    private String steps;
    //流程节点的默认人员
    private String defaultUsers;


    public String getDefaultUsers() {
        return defaultUsers;
    }

    public void setDefaultUsers(String defaultUsers) {
        this.defaultUsers = defaultUsers;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unlike the plain date, the handler date is stored and returned unchanged.
     */
    public String getHandlerDate() {
        return handlerDate;
    }

    public void setHandlerDate(String handlerDate) {
        this.handlerDate = handlerDate;
    }

    public String getDate() {
        return date;
    }

    /**
     * Stores the result of ToolHelper.friendly_time(date, false) rather than the argument, so
     * getDate does not return what was passed in, and calling setDate(getDate()) would feed
     * already converted text back through the converter.
     */
    public void setDate(String date) {
        this.date = ToolHelper.friendly_time(date, false);
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getCurrentSignId() {
        return currentSignId;
    }

    public void setCurrentSignId(String currentSignId) {
        this.currentSignId = currentSignId;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getCurrentOpState() {
        return currentOpState;
    }

    public void setCurrentOpState(String currentOpState) {
        this.currentOpState = currentOpState;
    }

    public String getChooseState() {
        return chooseState;
    }

    public void setChooseState(String chooseState) {
        this.chooseState = chooseState;
    }

    public String getChooseData() {
        return chooseData;
    }

    public void setChooseData(String chooseData) {
        this.chooseData = chooseData;
    }

    public String getChooseDep() {
        return chooseDep;
    }

    public void setChooseDep(String chooseDep) {
        this.chooseDep = chooseDep;
    }

    /**
     * Returns false until setIsWaitForMe is called, as getCanOp and getCanBack do for their own
     * flags.
     */
    public boolean getIsWaitForMe() {
        return isWaitForMe;
    }

    public void setIsWaitForMe(boolean isWaitForMe) {
        this.isWaitForMe = isWaitForMe;
    }

    public boolean getCanOp() {
        return canOp;
    }

    public void setCanOp(boolean canOp) {
        this.canOp = canOp;
    }

    public boolean getCanBack() {
        return canBack;
    }

    public void setCanBack(boolean canBack) {
        this.canBack = canBack;
    }

    public String getCanPass() {
        return canPass;
    }

    public void setCanPass(String canPass) {
        this.canPass = canPass;
    }

    /**
     * Returns the optional-step list as one raw string, and any parsing is left to the caller.
     */
    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    /**
     * Returns 0 if no position was ever saved.
     */
    public int getListViewPosition() {
        return listViewPosition;
    }

    public void setListViewPosition(int listViewPosition) {
        this.listViewPosition = listViewPosition;
    }
}
