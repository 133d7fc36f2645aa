/*
 * Pairs each system return code with its message, both read through getters; for example,
 * PARAM_NOT_FIND gives 10002 and "缺少参数", as the service test expects.
 */
package xtqm.code.server.vo;

/**
 * 系统返回码：OK为0，其余为不与服务返回码(20000、20018、20024、0x01000000、0x00020018)冲突的非零值
 */
public enum SystemConstrantEnum {
    OK(0, "成功"),
    FAIL(10001, "失败"),
    PARAM_NOT_FIND(10002, "缺少参数"),
    PROPERTIES_INFO_NOT_FIND(10003, "配置信息缺失"),
    HTTP(10004, "HTTP访问异常");

    private final int code;
    private final String message;

    SystemConstrantEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
