/*
 * Turns the numeric error codes of the crypto calls into Chinese messages for display. The codes
 * are sparse, so a switch maps each known one and every other code falls to a generic text that
 * carries the number.
 */
package isc.authclt;

/**
 * 错误码对应的错误信息
 */
public class CryptError {

    public static String Crypt_GetErrorMsg(int errCode) {
        switch (errCode) {
            case 0:
                return "成功";
            case -1:
                return "操作失败";
            case 2:
                return "内存分配失败";
            case 7:
                return "参数错误";
            case 8:
                return "数据格式错误";
            case 9:
                return "数据长度错误";
            case 10:
                return "缓冲区不足";
            case 11:
                return "不支持的操作";
            case 13:
                return "文件不存在";
            case 20:
                return "文件读写错误";
            case 57:
                return "不支持的摘要算法";
            case 58:
                return "不支持的算法";
            case 81:
                return "验证失败";
            case 84:
                return "数据包校验错误";
            case 85:
                return "数据包长度错误";
            case 95:
                return "网络错误";
            case 110:
                return "未连接服务器";
            case 111:
                return "找不到服务器连接";
            case 113:
                return "服务器返回数据错误";
            // Unlisted codes such as 3 or -5 become "未知错误(3)" or "未知错误(-5)", so the raw number
            // stays visible for diagnosis.
            default:
                return "未知错误(" + errCode + ")";
        }
    }
}
