/*
 * Wraps an SM-series crypto SDK, QR-code rendering and a remote HTTP service in one facade whose
 * public methods report their outcome as a Result carrying a code, a message and optional data.
 * setConfig and setTicket fill static fields that all instances share. Each service call sends
 * appId_ticket, and every call except authenticate also sends a token that is fetched lazily and
 * cached statically. QR methods build a key, SM4-encrypt a small JSON payload, Base64 it behind an
 * xtqm_ prefix, and return either a PNG data URI or the raw text. That key is later passed to
 * getQRCodeResult or verifySign. Device-backed methods open the crypto device into the isc field,
 * do one operation and close it before returning.
 */
package xtqm.code.server.service;

import cn.hutool.core.util.HexUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import isc.authclt.IscJcrypt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

import xtqm.code.server.util.HttpUtil;
import xtqm.code.server.util.Log;
import xtqm.code.server.util.PassWordUtil;
import xtqm.code.server.util.QRcodeUtil;
import isc.authclt.SMS4;
import xtqm.code.server.vo.CommonUser;
import xtqm.code.server.vo.Result;
import xtqm.code.server.vo.SystemConstrantEnum;
import xtqm.code.server.vo.UserData;

/**
 * Instances share the static configuration, ticket and token, so configuring one instance
 * configures all of them; only the device handle kept in isc belongs to a single instance.
 */
public class XTQMJarService {

    /**
     * Device handle replaced by each openDevice call and used by getCertInfo, verifySign,
     * serverHello, serverAuth and closeDevice between opening and closing; the QR methods build
     * their own local IscJcrypt objects instead of touching this field.
     */
    private IscJcrypt isc;

    /**
     * Whole configuration, kept by reference and handed to each new IscJcrypt in openDevice
     * through setConfInfo, so the SDK receives the same properties that supply appId,
     * strContainer, serverIpPort and timeout.
     */
    private static Properties pop;                 //全局配置文件对象

    /**
     * Path segment placed between serverIpPort and the four per-type registration endpoints
     * registerTaxpayer, registerTaxman, registerMaintain and registerNatural.
     */
    private static String userPrefix = "";            //人员管理服务接口

    /**
     * Path segment placed between serverIpPort and the /authenticate and /flowMonitor endpoints.
     */
    private static String authPrefix = "";       //身份认证服务接口

    /**
     * Path segment placed between serverIpPort and the /manageUserBatch and /queryUserInfo
     * endpoints, whose replies use a hexadecimal errCode instead of a code field.
     */
    private static String mobileShieldApiPrefix = ""; //用户管理

    /**
     * Path segment placed between serverIpPort and both /getValue, used to poll scan results, and
     * /pushUserInfo, used by userType 5 registration.
     */
    private static String servicePrefix = ""; //通用人员注册


    /**
     * Read from configuration; many methods refuse to run while it is null or empty, and it starts
     * every QR key, every login id and the ticket header value appId_ticket.
     */
    private static String appId;                          //应用ID
    /**
     * Cached across calls and instances: the first remote call that finds it null or empty
     * authenticates and stores it, and any retry after re-authentication overwrites it.
     */
    private static String token;                          //服务访问令牌

    /**
     * Assigned only by setTicket after its length check, then sent on every HTTP request as appId_
     * plus this value, including the authenticate request, so setTicket has to run before the
     * first remote call.
     */
    private static String tickett;                        //访问令牌

    /**
     * Base of every request URL; the prefix fields and an endpoint path are appended to it
     * directly.
     */
    private static String serverIpPort;                   //应用服务器地址


    /**
     * Key container name given to IscJcrypt.openDevice; openDevice returns
     * PROPERTIES_INFO_NOT_FIND without touching the device when it is null or empty.
     */
    private static String strContainer;                   //密钥容器名称
    /**
     * Kept as text and passed unchanged to every HttpUtil call; both setConfig overloads fall back
     * to 1000 when the property is missing or empty.
     */
    private static String timeout;                        //接口访问超时时间

    /**
     * Source for the six-digit suffix of each QR key: nextInt(900000) yields 0..899999, so adding
     * 100000 gives 100000..999999 and the suffix never has fewer than six digits.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Applies properties the caller already loaded; pop1 is stored by reference, so later edits to
     * that object reach openDevice through setConfInfo, while appId, strContainer and serverIpPort
     * were copied as they stood at this call.
     */
    public void setConfig(Properties pop1) {
        pop = pop1;
        appId = pop.getProperty("appId");
        strContainer = pop.getProperty("strContainer");
        serverIpPort = pop.getProperty("serverIpPort");

        // Null and the empty string both select the default, so a blank timeout entry behaves like
        // a missing one.
        if (pop.getProperty("timeout") != null && !"".equals(pop.getProperty("timeout"))) {
            timeout = pop.getProperty("timeout");
        } else {
            timeout = "1000";
        }
    }

    /**
     * Loads a properties file from a path and sets the same fields as the other overload; pop is
     * replaced before the load is tried, so a failed load leaves an empty Properties for
     * openDevice while appId and the other fields keep their earlier values.
     */
    public Result setConfig(String configfile) {

        pop = new Properties();

        FileInputStream in = null;

        try {
            in = new FileInputStream(new File(configfile));
            pop.load(in);
            appId = pop.getProperty("appId");

            strContainer = pop.getProperty("strContainer");

            serverIpPort = pop.getProperty("serverIpPort");

            if (pop.getProperty("timeout") != null && !"".equals(pop.getProperty("timeout"))) {
                timeout = pop.getProperty("timeout");
            } else {
                timeout = "1000";
            }

            return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage());

        } catch (IOException e) {
            Log.warring("[协同签名应用依赖JAR包，配置文件加载失败]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "配置文件加载失败");

        } finally {
            // Closing in finally releases the file on both the success return and the IOException
            // return; a failure while closing is only logged and does not change the Result
            // already chosen.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.warring("关闭资源失败！！！");
                }
            }
        }
    }

    /**
     * 生成扫码认证二维码(标识信息不包含税号)
     *
     * @param：无
     * @return：返回二维码图片信息
     */
    public Result scanQRCodeAuth() {
        // Delegates with a null tagCode; fastjson leaves null map values out by default, so the
        // encrypted payload then holds only the key.
        return scanQRCodeAuth(null);
    }

    /**
     * 生成扫码认证二维码(标识信息包含税号)
     *
     * @param tagCode--税号
     * @return
     */
    public Result scanQRCodeAuth(String tagCode) {

        //1.判断appId是否为空，若为空，则直接返回
        if ("".equals(appId) || appId == null) {
            // The appId check runs before any work because appId begins the key that the caller
            // later hands to getQRCodeResult or verifySign.
            Log.warring("[生成身份认证二维码-缺少appId]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少appId参数-请检查配置文件");
        }

        //2.封装并加密json字符串为二维码-唯一标识
        Date now = new Date();
        // A new formatter per call; MMddHHmmssSSS gives 13 digits, two each for month, day, hour,
        // minute and second and three for milliseconds, with no year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSSS");
        String format = dateFormat.format(now);
        String randomNum = String.valueOf(RANDOM.nextInt(900000) + 100000);
        // Key layout is appId, the marker 110, 13 timestamp digits and 6 random digits; for an
        // appId of A1 that is 2 + 3 + 13 + 6 = 24 characters, and two keys made in the same
        // millisecond differ only through the random suffix.
        String key = appId + "110" + format + randomNum;
        //封装json结构字符（包括随机key,税号）--sm4加密-base64转码--PNG格式
        Map<String, Object> keyData = new HashMap<String, Object>();
        keyData.put("key", key);
        // With the no-argument overload this value is null and is dropped from the JSON, as noted
        // above.
        keyData.put("tagCode", tagCode);
        String jsonString = JSON.toJSONString(keyData);
        byte data[] = new byte[0];
        try {
            // Encrypts the UTF-8 bytes of the JSON through SMS4; UTF-8 is a charset every Java
            // runtime must support, so the catch only guards the checked exception that getBytes
            // declares.
            data = new SMS4().sm4Encode(jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.warring("[数据编码异常]");
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "数据编码异常");
        }
        String sendJsonString = new IscJcrypt().byteTobase64(data);
        // The prefix is added after Base64, so the scanned text is the five characters xtqm_
        // followed by the Base64 ciphertext.
        sendJsonString = "xtqm_" + sendJsonString;

        //3.生成带指定信息的二维码图片
        QRcodeUtil qRcodeUtil = new QRcodeUtil();
        BufferedImage im = null;
        try {
            // Renders the prefixed text as a QR image; an IOException here returns FAIL before the
            // output stream is created.
            im = qRcodeUtil.QREncode(sendJsonString);
        } catch (IOException e) {
            Log.warring("[生成扫码认证二维码错误-1]" + e);
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "生成扫码认证二维码错误");
        }

        //4.写入数据流
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        String base64Img = "";
        try {
            // Writes the image as PNG into memory and Base64-encodes those bytes with the same
            // IscJcrypt helper used for the ciphertext above.
            ImageIO.write(im, "PNG", bo);
            base64Img = new IscJcrypt().byteTobase64(bo.toByteArray());
        } catch (IOException e) {
            Log.warring("[生成扫码认证二维码错误-2]" + e);
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "生成扫码认证二维码错误");
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    Log.warring("关闭资源失败！！");
                }
            }
        }

        //5.封装返回
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("key", key);          // 二维码的唯一标识
        // The data-URI prefix lets the value be used directly as an image source, and the key
        // travels with it so the caller can later poll getQRCodeResult.
        resultMap.put("base64Img", "data:image/png;base64," + base64Img);
        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), resultMap);
    }

    /**
     * 返回认证信息二维码内容 --- 不包含税号
     *
     * @param:
     * @return: Result
     */
    public Result scanQRCodeAuthContent() {
        // Same as the one-argument version with a null tagCode, so the payload again carries only
        // the key.
        return scanQRCodeAuthContent(null);
    }

    /**
     * 返回认证信息二维码内容--包含税号
     *
     * @param tagCode
     * @return
     */
    public Result scanQRCodeAuthContent(String tagCode) {

        //1.判断appId是否为空，若为空，则直接返回
        if ("".equals(appId) || appId == null) {
            Log.warring("[生成身份认证二维码-缺少appId]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少appId参数-请检查配置文件");
        }

        //2.封装并加密json字符串为二维码-唯一标识
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSSS");
        String format = dateFormat.format(now);
        String randomNum = String.valueOf(RANDOM.nextInt(900000) + 100000);
        // Same layout as scanQRCodeAuth (appId, 110, timestamp, six random digits), so
        // getQRCodeResult treats keys from both methods alike.
        String key = appId + "110" + format + randomNum;
        //封装json结构字符（包括随机key,税号）--sm4加密-base64转码
        Map<String, Object> keyData = new HashMap<String, Object>();
        keyData.put("key", key);
        keyData.put("tagCode", tagCode);
        String jsonString = JSON.toJSONString(keyData);
        byte data[] = new byte[0];
        try {
            data = new SMS4().sm4Encode(jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.warring("[数据编码异常]");
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "数据编码异常");
        }
        String sendJsonString = new IscJcrypt().byteTobase64(data);
        // No image is drawn here; the caller receives the prefixed string under QRCodeContent and
        // encodes it however it chooses.
        String sendJsonStringAddTag = "xtqm_" + sendJsonString;

        //3.封装返回
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("key", key);          // 二维码的唯一标识
        resultMap.put("QRCodeContent", sendJsonStringAddTag);
        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), resultMap);
    }

    /**
     * 生成签名二维码(标识信息中包含税号)
     *
     * @param strData-原数据
     * @param tagCode--税号
     * @return 返回二维码图片信息
     */
    public Result scanQRCodeSign(String strData, String tagCode) {
        //判断appId是否为空
        if ("".equals(appId) || appId == null) {
            Log.warring("");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少appId参数-请检查配置文件");
        }

        //判断原数据是否为空
        if ("".equals(strData) || strData == null) {
            // The empty check must come before the hex check because isHexStr would throw on null
            // and would only give the less specific hex message for an empty string.
            Log.warring("[生成扫码签名二维码-缺少strData]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少待签名数据strData参数");
        }

        //判断原数据是否为16进制字符串
        if (!isHexStr(strData)) {
            // Anything outside 0-9, a-f and A-F is rejected, because the text is treated below as
            // hex with two characters per byte.
            Log.warring("[待签名数据不是16进制字符串]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "验签原数据需要UTF8字符集 16进制字符串");
        }

        //判断税号是否为空
        if ("".equals(tagCode) || tagCode == null) {
            // Unlike the auth QR methods, signing requires tagCode to be present.
            Log.warring("[生成扫码签名二维码-缺少tagCode]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少唯一身份标识tagCode参数");
        }

        //封装并加密json字符串为二维码-唯一标识
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSSS");
        String format = dateFormat.format(now);
        String randomNum = String.valueOf(RANDOM.nextInt(900000) + 100000);
        // Signing keys place the marker 210 where auth keys place 110, with the same timestamp and
        // random-suffix layout.
        String key = appId + "210" + format + randomNum;

        String data = "";
        IscJcrypt isc = new IscJcrypt();
        // digestData gets the hex text and its byte count, half the character count: a
        // 10-character string gives 5, and an odd 3-character string gives 1 because of integer
        // division.
        int errCode = isc.digestData(strData, strData.length() / 2, "GBSM3");
        // On a digest failure data stays empty and the QR payload is still built with an empty
        // data field after the warning.
        if (errCode == 0) {
            data = isc.getStrResult();
        } else {
            Log.warring("[对签名原数据做SM3失败]");
        }
        //封装json结构字符（包括随机key,待签数据,税号）--sm4加密-base64转码--PNG格式
        Map<String, Object> keyData = new HashMap<String, Object>();
        // The payload carries the key, the digest rather than strData itself, and tagCode, so
        // verifySign needs the caller to supply the same source text again.
        keyData.put("key", key);
        keyData.put("data", data);
        keyData.put("tagCode", tagCode);
        String jsonString = JSON.toJSONString(keyData);
        byte msg[] = new byte[0];
        try {
            msg = new SMS4().sm4Encode(jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.warring("数据编码异常");
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "数据编码异常");
        }
        String sendJsonString = new IscJcrypt().byteTobase64(msg);
        String sendJsonStringAddTag = "xtqm_" + sendJsonString;

        //生成带指定信息的二维码图片
        QRcodeUtil qRcodeUtil = new QRcodeUtil();
        BufferedImage im = null;
        try {
            // Encodes the prefixed string; an IOException returns FAIL before any PNG is written.
            im = qRcodeUtil.QREncode(sendJsonStringAddTag);
        } catch (IOException e) {
            Log.warring("[生成扫码签名二维码错误-1]" + e);
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "生成扫码签名二维码错误");
        }

        //写入数据流
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        String base64Img = "";
        try {
            // Same PNG-to-Base64 step as scanQRCodeAuth, with errors reported under the signing
            // message.
            ImageIO.write(im, "PNG", bo);
            base64Img = new IscJcrypt().byteTobase64(bo.toByteArray());
        } catch (IOException e) {
            Log.warring("[生成扫码签名二维码错误-2]" + e);
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "生成扫码签名二维码错误");
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    Log.warring("关闭资源失败！！");
                }
            }
        }

        //封装返回
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("key", key);          // 二维码的唯一标识
        resultMap.put("base64Img", "data:image/png;base64," + base64Img);
        // The key in this map is what verifySign later needs to fetch the signature produced for
        // this request.
        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), resultMap);
    }

    /**
     * 返回扫码签名信息二维码信息--包含税号
     *
     * @param strData-原数据
     * @param tagCode--税号
     * @return 返回二维码内容
     */
    public Result scanQRCodeSignContent(String strData, String tagCode) {
        //判断appId是否为空
        if ("".equals(appId) || appId == null) {
            // Same appId, strData, hex and tagCode checks in the same order as scanQRCodeSign.
            Log.warring("");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少appId参数-请检查配置文件");
        }

        //判断原数据是否为空
        if ("".equals(strData) || strData == null) {
            Log.warring("[生成扫码签名二维码-缺少strData]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少待签名数据strData参数");
        }

        //判断原数据是否为16进制字符串
        if (!isHexStr(strData)) {
            Log.warring("[待签名数据不是16进制字符串]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "验签原数据需要UTF8字符集 16进制字符串");
        }

        //判断税号是否为空
        if ("".equals(tagCode) || tagCode == null) {
            Log.warring("[生成扫码签名二维码-缺少tagCode]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少唯一身份标识tagCode参数");
        }

        //封装并加密json字符串为二维码-唯一标识
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSSS");
        String format = dateFormat.format(now);
        String randomNum = String.valueOf(RANDOM.nextInt(900000) + 100000);
        // Built exactly like the key in scanQRCodeSign, using the 210 marker.
        String key = appId + "210" + format + randomNum;

        String data = "";
        IscJcrypt isc = new IscJcrypt();
        // Digest of the hex source with half the character count as length, the same call as in
        // scanQRCodeSign.
        int errCode = isc.digestData(strData, strData.length() / 2, "GBSM3");
        if (errCode == 0) {
            data = isc.getStrResult();
        } else {
            Log.warring("[对签名原数据做SM3失败]");
        }
        //封装json结构字符（包括随机key,待签数据,税号）--sm4加密-base64转码
        Map<String, Object> keyData = new HashMap<String, Object>();
        keyData.put("key", key);
        keyData.put("data", data);
        keyData.put("tagCode", tagCode);
        String jsonString = JSON.toJSONString(keyData);
        byte msg[] = new byte[0];
        try {
            msg = new SMS4().sm4Encode(jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.warring("数据编码异常");
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "数据编码异常");
        }
        String sendJsonString = new IscJcrypt().byteTobase64(msg);
        // Returns the prefixed text rather than an image; the payload fields match scanQRCodeSign,
        // so the key works the same with verifySign.
        String sendJsonStringAddTag = "xtqm_" + sendJsonString;

        //封装返回
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("key", key);          // 二维码的唯一标识
        resultMap.put("QRCodeContent", sendJsonStringAddTag);
        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), resultMap);
    }

    /**
     * 返回扫码结果
     *
     * @param key
     * @return
     */
    public Result getQRCodeResult(String key) {
        // Polls /getValue for a key made by one of the QR methods, authenticating first if no
        // token is cached and re-authenticating once if the service answers with code 20018.
        Log.info("[查询扫码结果]");

        //判断唯一标识是否为空
        if (key == null || "".equals(key)) {
            // The key is checked before configuration, so a missing key is reported even when
            // appId or serverIpPort are also missing.
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少参数key-生成二维码时生称的唯一标识");
        }
        //判断appId是否为空，若为空，则直接返回
        if (appId == null || "".equals(appId)) {
            Log.warring("[缺少appId-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少appId参数-请检查配置文件");
        }

        //判断serverIpPort是否为空，若为空，则直接返回
        if (serverIpPort == null || "".equals(serverIpPort)) {
            Log.warring("[缺少serverIpPort-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少serverIpPort参数-请检查配置文件");
        }

        //初始化token
        String token1 = "";

        final Map<String, Object> httpParam = new HashMap<String, Object>();
        httpParam.put("key", key);

        //token为空时先认证获取token
        if (token == null || "".equals(token)) {
            Log.info("[服务启动认证获取token]");
            // The first call with no cached token authenticates; both 0 and 20024 are accepted
            // here, and in either case the token is read from the returned data.
            Result authenticateResult = authenticate(appId);   //调用接口
            if (authenticateResult.getCode() != 20024 && authenticateResult.getCode() != 0) {
                Log.warring("[认证接口访问出错]:" + JSON.toJSONString(authenticateResult));
                return authenticateResult;
            }
            // The data is turned back into JSON text and parsed again, so whatever map type
            // authenticate returned can be read through get.
            JSONObject data = JSON.parseObject(JSON.toJSONString(authenticateResult.getData()));
            // Stored in the static field, so every later call from any instance reuses it until a
            // retry replaces it.
            token = (String) data.get("token");
            token1 = token;
        } else {
            token1 = token;
        }

        //输出响应
        Result httpResult;
        try {
            // The GET carries the token, the appId_ticket value and the key, with the configured
            // timeout text passed through.
            httpResult = HttpUtil.HttpGet(serverIpPort + servicePrefix + "/getValue", token1, appId + "_" + tickett, key, timeout);
        } catch (Exception e) {
            Log.warring("[获取扫码结果服务HTTP访问异常，异常原因:]" + e.getMessage());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "获取扫码结果服务HTTP访问异常,异常原因:" + e.getMessage());
        }


        //判断响应状态码
        if (httpResult.getCode() != SystemConstrantEnum.OK.getCode()) {
            // A non-OK code from HttpUtil is treated as a transport-level failure, and its data is
            // put into the returned message as the status code.
            Log.warring("[获取扫码结果服务访问不通-响应状态码:]" + httpResult.getData());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "获取扫码结果服务访问失败,状态码:" + httpResult.getData());
        } else {
            JSONObject response = null;
            try {
                // Any parse failure, including data that is not a String, returns FAIL with the
                // exception text.
                response = JSON.parseObject((String) httpResult.getData());  //string转json
            } catch (Exception e) {
                return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
            }
            //判断token是否过期
            int errcode = Integer.parseInt(String.valueOf(response.get("code")));
            // Only 20018 leads to one re-authentication and one retry; the retried answer is
            // returned as is, even if it carries 20018 again.
            if (errcode == 20018) {
                Log.info("[token过期重新认证，重新请求]");
                Result authenticate = authenticate(appId);
                // On this retry path only code 0 from authenticate is accepted, unlike the
                // first-token path above, which also accepts 20024.
                if (authenticate.getCode() == 0) {
                    JSONObject data1 = JSON.parseObject(JSON.toJSONString(authenticate.getData()));
                    token = (String) data1.get("token");
                    token1 = token;
                } else {
                    //若是其他错误则直接返回
                    return authenticate;
                }

                //用新的token重新查询扫码结果并返回
                Result httpResult1;
                try {
                    httpResult1 = HttpUtil.HttpGet(serverIpPort + servicePrefix + "/getValue", token1, appId + "_" + tickett, key, timeout);
                } catch (Exception e) {
                    Log.warring("[获取扫码结果服务HTTP访问异常，异常原因:]" + e.getMessage());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "获取扫码结果服务HTTP访问异常,异常原因:" + e.getMessage());
                }


                //判断响应状态码
                if (httpResult1.getCode() != SystemConstrantEnum.OK.getCode()) {
                    Log.warring("[获取扫码结果服务访问不通-响应状态码:]" + httpResult1.getData());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "获取扫码结果服务访问失败,状态码:" + httpResult1.getData());
                } else {
                    JSONObject response1 = null;
                    try {
                        response1 = JSON.parseObject((String) httpResult1.getData());  //string转json
                    } catch (Exception e) {
                        return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
                    }
                    Log.info("[查询扫码结果接口]:" + JSON.toJSONString(response1));

                    // checkResponseBody turns the service's 20000 into 0 and passes any other code
                    // through with message and data.
                    return checkResponseBody(response1);
                }
            } else {
                //过期之外的结果，直接返回
                Log.info("[查询扫码结果接口]:" + JSON.toJSONString(response));
                return checkResponseBody(response);
            }
        }
    }

    /**
     * 打开密码设备
     *
     * @return Result--打开密钥接口错误码，错误信息
     */
    public Result openDevice() {
        //strContainer为空则返回服务器密钥容器名称不存在异常
        if (strContainer == null || "".equals(strContainer)) {
            // Checked first so the device is never opened with an empty container name.
            Log.warring("[签名服务器密钥容器名称读取失败-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "签名服务器密钥容器名称读取失败-请检查配置文件");
        }

        // A fresh IscJcrypt is created and stored on every call, and closeDevice acts on whichever
        // instance was stored last.
        isc = new IscJcrypt(); //初始化SDK对象
        isc.setConfInfo(pop);
        int errCode = isc.openDevice(strContainer);
        // The SDK's own error code and message are returned unchanged; every caller here treats 0
        // as success.
        return new Result(errCode, isc.errMsg);
    }


    /**
     * 关闭密码设备
     *
     * @return Result--关闭密钥接口错误码，错误信息
     */
    public Result closeDevice() {
        // Uses the handle stored by the most recent openDevice, so it must follow a successful
        // openDevice on the same instance.
        int errCode = isc.closeDevice();
        return new Result(errCode, isc.errMsg);
    }

    /**
     * 证书国密编码内容提取
     *
     * @param cert        国密编码的证书
     * @param certInfoNos 要提取的证书结构项索引
     * @return Result
     */
    public Result getCertInfo(String cert, int certInfoNos) {
        // Opens the device, extracts one certificate item and closes the device again, choosing
        // between the extraction result and the close result for the return value.
        Log.info("[获取证书指定项内容]");
        // 提取认证对象
        if (cert == null || "".equals(cert)) {
            Log.warring("[缺少证书参数]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少证书参数");
        }

        //判断证书结构项索引是否为空，若为空 直接返回
        if ("".equals(certInfoNos)) {
            Log.warring("[缺少证书指项索引参数]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少证书指项索引参数");
        }

        int errcode = 0;
        String result = "";
        //调用接口-打开签名服务器密码设备
        Result openDeviceResult = openDevice();
        errcode = openDeviceResult.getCode();

        //返回错误码为0为成功，其他为失败
        if (errcode == 0) {
            //打开签名服务器密码设备成功，提取证书项后关闭签名服务器密码设备

            //索引为37时先按101提取，结果为空再按37提取
            if (certInfoNos == 37) {
                // For index 37, index 101 is tried first and 37 is queried only when 101 yields
                // null or empty; the first non-empty value becomes the OK data.
                String result01 = isc.getCertInfo(cert, 101);
                if ("".equals(result01) || result01 == null) {
                    result = isc.getCertInfo(cert, certInfoNos);
                    if ("".equals(result) || result == null) {
                        Log.warring("[获取证书指定项内容失败-isc.getCertInfo返回结果为空]");
                        Result getCertInfo = new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "获取证书指定项内容失败");
                        // A close failure replaces the extraction outcome, so the caller sees the
                        // close error code rather than the FAIL or OK Result built just before.
                        Result closeDeviceResult = closeDevice();
                        errcode = closeDeviceResult.getCode();
                        if (errcode == 0) {
                            return getCertInfo;
                        } else {
                            Log.warring("[打开签名服务器密码设备失败]");
                            return closeDeviceResult;
                        }
                    } else {
                        Result getCertInfo = new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), result);
                        Log.info("[获取证书指定项内容成功]:" + JSON.toJSONString(getCertInfo));
                        Result closeDeviceResult = closeDevice();
                        errcode = closeDeviceResult.getCode();
                        if (errcode == 0) {
                            return getCertInfo;
                        } else {
                            Log.warring("[打开签名服务器密码设备失败]");
                            return closeDeviceResult;
                        }
                    }
                } else {
                    // Here index 101 already gave a value, so index 37 is never queried.
                    Result getCertInfo = new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), result01);
                    Log.info("[获取证书指定项内容成功]:" + JSON.toJSONString(getCertInfo));
                    Result closeDeviceResult = closeDevice();
                    errcode = closeDeviceResult.getCode();
                    if (errcode == 0) {
                        return getCertInfo;
                    } else {
                        Log.warring("[打开签名服务器密码设备失败]");
                        return closeDeviceResult;
                    }
                }

            } else {
                // Every index other than 37 is queried once with no fallback.
                String result02 = isc.getCertInfo(cert, certInfoNos);
                if ("".equals(result02) || result02 == null) {
                    Log.warring("[获取证书指定项内容失败-isc.getCertInfo返回结果为空]");
                    Result getCertInfo = new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "获取证书指定项内容失败");
                    Result closeDeviceResult = closeDevice();
                    errcode = closeDeviceResult.getCode();
                    if (errcode == 0) {
                        return getCertInfo;
                    } else {
                        Log.warring("[打开签名服务器密码设备失败]");
                        return closeDeviceResult;
                    }
                } else {
                    Result getCertInfo = new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), result02);
                    Log.info("[获取证书指定项内容成功]:" + JSON.toJSONString(getCertInfo));
                    Result closeDeviceResult = closeDevice();
                    errcode = closeDeviceResult.getCode();
                    if (errcode == 0) {
                        return getCertInfo;
                    } else {
                        Log.warring("[打开签名服务器密码设备失败]");
                        return closeDeviceResult;
                    }
                }
            }
        } else {
            Log.warring("[打开签名服务器密码设备失败]");
            // When the device does not open, nothing is extracted and the open error is returned
            // unchanged.
            return openDeviceResult;
        }
    }

    /**
     * 验签方法
     *
     * @param key        key
     * @param strSrcData strSrcData
     * @return Result--打开密钥接口错误码，错误信息
     */
    public Result verifySign(String key, String strSrcData) {
        // Fetches the signature stored under key through getQRCodeResult, then verifies it on the
        // device against a fresh digest of strSrcData.
        Log.info("[查询签名结果并验签]");

        int errcode = 0;            //错误码
        Result result;

        if (key == null || "".equals(key)) {
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少参数key");
        }

        // Null and empty are rejected here, before the hex check, which would throw on null.
        if ("".equals(strSrcData) || strSrcData == null) {
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少参数strSrcData");
        }

        //判断原数据是否为16进制字符串
        if (!isHexStr(strSrcData)) {
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "验签原数据需要UTF8字符集 16进制字符串");
        }

        // Any non-zero code from the lookup, whether a missing-config, HTTP or service error, is
        // returned before the device is opened.
        result = getQRCodeResult(key);//调用查询扫码结果接口
        errcode = result.getCode();

        if (errcode != 0) {
            return result;
        } else {
            // The service data must carry a signature field; a null or empty one ends the call
            // with FAIL without touching the device.
            JSONObject data = JSON.parseObject(JSON.toJSONString(result.getData()));
            String signature = (String) data.get("signature");
            if (signature == null || "".equals(signature)) {
                Log.warring("[验证签名接口-访问getValue返回的签名结果为空]");
                return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "获取签名结果失败");
            }

            String strSignedData = (String) data.get("signature");

            //调用接口-打开签名服务器密码设备
            Result openDeviceResult = openDevice();
            // The device is opened only after a signature is in hand, so lookup failures never
            // leave it open.
            errcode = openDeviceResult.getCode();

            //返回错误码为0为成功，其他为失败
            if (errcode == 0) {

                //打开签名服务器密码设备成功为 调用接口-验证数字签名
                //对签名原数据做SM3
                isc.digestData(strSrcData, strSrcData.length() / 2, "GBSM3");
                // strSrcData is hashed again here, just as scanQRCodeSign hashed it, so it must be
                // the same hex text that was given when the signing QR was made.
                String data1 = isc.getStrResult();
                // Passes the signature, the digest string and half the digest string's length as
                // byte count, with an empty string and 16 as the last two arguments.
                errcode = isc.verifySign(strSignedData, data1, data1.length() / 2, "", 16);
                if (errcode == 0) {
                    // On success the signature itself is returned as data, and a close failure
                    // afterwards is only logged.
                    Result signResult = new Result(errcode, isc.errMsg, strSignedData);
                    //成功后调用接口-关闭签名服务器密码设备
                    result = closeDevice();
                    errcode = result.getCode();
                    if (errcode != 0) {
                        Log.warring("[关闭签名服务器密码设备失败]");
                    }
                    return signResult;
                } else {
                    // On failure the close result is discarded so the caller sees the verification
                    // error code and message.
                    result = new Result(errcode, isc.errMsg);
                    closeDevice();
                    return result;
                }

            } else {
                //调用接口失败直接返回
                Log.warring("[打开签名服务器密码设备失败]");
                return openDeviceResult;
            }
        }
    }


    /**
     * 身份认证serverHello
     *
     * @param clientHelloInfo
     * @return Result--打开密钥接口错误码，错误信息
     */

    public Result serverHello(String clientHelloInfo) {
        // Runs the server side of the SDK handshake on clientHelloInfo and returns both outputs so
        // the caller can keep the server random for serverAuth.
        Log.info("[身份认证serverHello]");
        if ("".equals(clientHelloInfo) || clientHelloInfo == null) {
            Log.warring("[缺少参数clientHelloInfo-调用clientAuth时返回的数据]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少参数clientHelloInfo-调用clientAuth时返回的数据");
        }

        //调用接口-打开签名服务器密码设备
        Result openDeviceResult = openDevice();
        int errcode = openDeviceResult.getCode();

        //返回错误码为0为成功，其他为失败
        if (errcode == 0) {
            // The return value is the server random, while the main handshake output is read from
            // isc.strResult afterwards.
            String strServerRandom = isc.serverHello(clientHelloInfo);

            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("serverHelloResult", isc.strResult);
            resultMap.put("serverRandom", strServerRandom);
            // The Result code is isc.errCode from the handshake, not from openDevice; a later
            // close failure is only logged.
            Result serverHelloResult = new Result(isc.errCode, isc.errMsg, resultMap);

            //调用接口-关闭服务器密码设备
            Result closeDeviceResult = closeDevice();
            errcode = closeDeviceResult.getCode();
            if (errcode != 0) {
                Log.warring("[关闭签名服务器密码设备失败]");
            }
            return serverHelloResult;
        } else {
            //调用接口失败直接返回
            Log.warring("[打开签名服务器密码设备失败]");
            return openDeviceResult;
        }
    }


    /**
     * 身份认证serverAuth
     *
     * @param strClientAuth  strClientAuth
     * @param strServerRandom strServerRandom
     * @return Result--打开密钥接口错误码，错误信息
     */
    public Result serverAuth(String strClientAuth, String strServerRandom) {

        // Completes the handshake begun by serverHello; the device is reopened with a fresh
        // handle, so the only link between the two calls is the strServerRandom the caller passes
        // back.
        Log.info("[身份认证serverAuth]");
        if ("".equals(strClientAuth) || strClientAuth == null) {
            Log.warring("[缺少参数strClientAuth-客户上传的身份认证数据包]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少参数strClientAuth-客户上传的身份认证数据包");
        }

        // The server random is required because the SDK checks the client data against what
        // serverHello produced.
        if ("".equals(strServerRandom) || strServerRandom == null) {
            Log.warring("[缺少参数strServerRandom-服务器在调用ServerHello时返回的认证服务器信息]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少参数strServerRandom-服务器在调用ServerHello时返回的认证服务器信息");
        }

        //调用接口-打开签名服务器密码设备
        Result openDeviceResult = openDevice();
        int errcode = openDeviceResult.getCode();

        //返回错误码为0为成功，其他为失败
        if (errcode == 0) {
            // The SDK's return code becomes the Result code, and isc.strResult supplies the data.
            errcode = isc.serverAuth(strClientAuth, strServerRandom);

            Result serverAuthResult = new Result(errcode, isc.errMsg, isc.strResult);

            //调用接口-关闭服务器密码设备
            Result closeDeviceResult = closeDevice();
            errcode = closeDeviceResult.getCode();
            // A close failure is only logged; the authentication Result is returned either way.
            if (errcode != 0) {
                Log.warring("[关闭签名服务器密码设备失败]");
            }
            return serverAuthResult;
        } else {
            //调用接口失败直接返回
            Log.warring("[打开签名服务器密码设备失败]");
            return openDeviceResult;
        }
    }

    /**
     * Registers one user on the route chosen by userType 1 to 4, replacing the password in place
     * with a form encrypted against a login id before posting.
     */
    public Result userRegister(UserData userData) {
        String token1 = "";     //authorization
        String loginid = "";
        // A null entity returns before any configuration check.
        if (userData == null) {
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少注册参数实体类参数");
        }

        //判断appId是否为空，若为空，则直接返回
        if (appId == null || "".equals(appId)) {
            Log.warring("[缺少appId-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少appId参数");
        }

        //判断为空
        if (userData.getUserType() == null || "".equals(userData.getUserType())) {
            Log.warring("[人员类型UserType为空]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "人员类型userType为空");
        }

        //判断serverIpPort是否为空，若为空，则直接返回
        if (serverIpPort == null || "".equals(serverIpPort)) {
            Log.warring("[缺少serverIpPort-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少serverIpPort参数-请检查配置文件");
        }

        // A password is required here, unlike the CommonUser overload, because it is encrypted
        // below.
        if (userData.getPassword() == null || "".equals(userData.getPassword())) {
            Log.warring("[密码为空]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "密码为空");
        }

        //封装请求体，赋值appId
        userData.setAppId(appId);

        String URL = "";
        //判断路由
        int userType = 0;
        try {
            // A non-numeric userType leaves 0 after the warning, which reaches the default branch
            // and returns the invalid-userType FAIL.
            userType = Integer.parseInt(userData.getUserType());
        } catch (NumberFormatException e) {
            Log.warring("[协同签名用户注册-输入的人员类型无效]");
        }

        switch (userType) {
            case 1:
                // The login id for this type joins appId, phone and taxpayer code with
                // underscores, e.g. A1, P and T give A1_P_T; the password encryption below is
                // keyed by it.
                Log.info("[纳税人员注册]");
                URL = serverIpPort + userPrefix + "/registerTaxpayer";
                if (userData.getMobilePhoneNumber() == null || "".equals(userData.getMobilePhoneNumber())) {
                    Log.warring("[手机号mobilePhoneNumber为空]");
                    // These field-check failures pass false as a fourth Result argument, while the
                    // earlier checks in this method do not.
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空", false);
                }

                if (userData.getTaxpayerCode() == null || "".equals(userData.getTaxpayerCode())) {
                    Log.warring("[税号taxpayerCode为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "税号taxpayerCode为空", false);
                }
                //appId+手机号+税号
                loginid = appId + "_" + userData.getMobilePhoneNumber() + "_" + userData.getTaxpayerCode();
                break;
            case 2:
                URL = serverIpPort + userPrefix + "/registerTaxman";
                Log.info("[税务人员注册]");
                //校验税务人员
                if (userData.getTaxCode() == null || "".equals(userData.getTaxCode())) {
                    // Tax staff are keyed by appId and taxCode alone, with no phone required.
                    Log.warring("[税务人员代码taxCode为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "税务人员代码taxCode为空", false);
                }
                loginid = appId + "_" + userData.getTaxCode();
                break;
            case 3:
                //运维人员

                URL = serverIpPort + userPrefix + "/registerMaintain";
                Log.info("[运维人员注册]");
                if (userData.getMobilePhoneNumber() == null || "".equals(userData.getMobilePhoneNumber())) {
                    Log.warring("[手机号mobilePhoneNumber为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空", false);
                }
                // Maintenance users are keyed by appId and phone, e.g. A1_P.
                loginid = appId + "_" + userData.getMobilePhoneNumber();
                break;
            case 4:

                //自然人
                URL = serverIpPort + userPrefix + "/registerNatural";
                if (userData.getMobilePhoneNumber() == null || "".equals(userData.getMobilePhoneNumber())) {
                    Log.warring("[手机号mobilePhoneNumber为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空", false);
                }
                if (userData.getIdentifyCard() == null || "".equals(userData.getIdentifyCard())) {
                    Log.warring("[身份证号identifyCard为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "身份证号identifyCard为空", false);
                }

                Log.info("[自然人用户注册]");
                //loginId--appId_手机号_身份证号
                loginid = appId + "_" + userData.getMobilePhoneNumber() + "_" + userData.getIdentifyCard();
                break;

            default:
                // Types outside 1 to 4, including the 0 left by a parse failure, end here before
                // the password is changed or any request is sent.
                return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "userType无效", false);

        }

        //获取注册密码
        String pw = userData.getPassword();
        //密码加密
        String passwdToisc = PassWordUtil.getEncPassword(pw, loginid);
        //设置密码
        userData.setPassword(passwdToisc);


        //token为空时先认证获取token
        if (token == null || "".equals(token)) {
            // Same lazy token handling as getQRCodeResult: the first call authenticates and caches
            // the token for every later call and instance.
            Log.info("[服务启动认证获取token]");
            Result authenticateResult = authenticate(appId);   //调用接口
            if (authenticateResult.getCode() != 20024 && authenticateResult.getCode() != 0) {
                Log.warring("[认证接口访问出错]:" + JSON.toJSONString(authenticateResult));
                return authenticateResult;

            }
            JSONObject data = JSON.parseObject(JSON.toJSONString(authenticateResult.getData()));
            token = (String) data.get("token");
            token1 = token;

        } else {
            token1 = token;
        }


        Result httpResult;
        try {
            // Posts the whole userData, whose password field already holds the encrypted value;
            // the caller's object keeps that change after this call.
            httpResult = HttpUtil.HttpPost(URL, token1, appId + "_" + tickett, userData, timeout);
        } catch (Exception e) {
            Log.warring("[协同签名用户注册服务HTTP访问异常，异常原因:]" + e.getMessage());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "协同签名用户注册服务HTTP访问异常,异常原因:" + e.getMessage());
        }


        //判断响应状态码
        if (httpResult.getCode() != SystemConstrantEnum.OK.getCode()) {
            Log.warring("[用户注册服务访问不通-响应状态码:]" + httpResult.getData());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "人员注册服务访问失败,状态码:" + httpResult.getData());
        } else {
            JSONObject response = null;
            try {
                response = JSON.parseObject((String) httpResult.getData());  //string转json
            } catch (Exception e) {
                return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
            }

            //判断token是否过期
            int errcode = Integer.parseInt(String.valueOf(response.get("code")));
            // On 20018 the same URL and the same already-encrypted userData are posted again after
            // re-authentication, so the password is not encrypted twice.
            if (errcode == 20018) {
                Log.info("[token过期重新认证，重新请求]");
                Result authenticate = authenticate(appId);
                if (authenticate.getCode() == 0) {
                    JSONObject data1 = JSON.parseObject(JSON.toJSONString(authenticate.getData()));
                    token = (String) data1.get("token");
                    token1 = token;
                } else {
                    //若是其他错误则直接返回
                    return authenticate;
                }

                //用新的token调用人员注册接口并返回结果
                Result httpResult1;
                try {
                    httpResult1 = HttpUtil.HttpPost(URL, token1, appId + "_" + tickett, userData, timeout);
                } catch (Exception e) {
                    Log.warring("[协同签名用户注册服务HTTP访问异常，异常原因:]" + e.getMessage());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "协同签名用户注册服务HTTP访问异常,异常原因:" + e.getMessage());
                }

                //判断响应状态码
                if (httpResult1.getCode() != SystemConstrantEnum.OK.getCode()) {
                    Log.warring("[用户注册服务访问不通-响应状态码:]" + httpResult1.getData());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "人员注册服务访问失败,状态码:" + httpResult1.getData());
                } else {
                    JSONObject result1 = null;
                    try {
                        result1 = JSON.parseObject((String) httpResult1.getData()); //string转json
                    } catch (Exception e) {
                        return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
                    }
                    Log.info("[协同签名用户注册接口]" + JSON.toJSONString(result1));
                    // The retried answer goes through checkResponseBody regardless of its code.
                    return checkResponseBody(result1);
                }
            } else {
                //过期之外的结果，直接返回
                Log.info("[协同签名用户注册接口]:" + JSON.toJSONString(response));
                // Any answer other than 20018, success or failure, is mapped by checkResponseBody.
                return checkResponseBody(response);
            }
        }
    }


    /**
     * 人员管理
     *
     * @param userDataList
     * @return
     */
    public Result userManage(ArrayList<UserData> userDataList) {
        // Validates a batch, encrypts the passwords that are present, then posts the whole list to
        // /manageUserBatch; replies are read from a hexadecimal errCode and a status field rather
        // than the code field.
        Log.info("[协同签名用户管理]");

        String loginid = "", token1 = "";
        // Only a null list is rejected; an empty list passes validation and is posted as it is.
        if (userDataList == null) {
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少参数");
        }

        //判断appId是否为空，若为空，则直接返回
        if (appId == null || "".equals(appId)) {
            Log.warring("[缺少appId-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少appId参数");
        }

        //判断serverIpPort是否为空，若为空，则直接返回
        if (serverIpPort == null || "".equals(serverIpPort)) {
            Log.warring("[缺少serverIpPort-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少serverIpPort参数-请检查配置文件");
        }
        // Every entry gets appId set, including entries skipped below, and the whole list, skipped
        // entries included, goes into the single batch request.
        for (UserData userData : userDataList) {
            //赋值appId
            userData.setAppId(appId);
            if (userData.getPassword() == null || "".equals(userData.getPassword())) {
                // Entries without a password are left unchanged and need neither a userType nor
                // the type-specific fields.
                continue ;
            }
            //人员类型为空判断
            if (userData.getUserType() == null || "".equals(userData.getUserType())) {
                Log.warring("[人员类型UserType为空]");
                // The first invalid entry aborts the batch, but entries before it already have
                // their passwords replaced in place.
                return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "人员类型userType为空");
            }

            //判断路由
            int userType = 0;
            try {
                userType = Integer.parseInt(userData.getUserType());
            } catch (NumberFormatException e) {
                Log.warring("[协同签名用户注册-输入的人员类型无效]");
            }
            // Same four types and login id formats as userRegister, with failures returned without
            // the extra false argument.
            switch (userType) {
                case 1:
                    //纳税人员
                    if (userData.getMobilePhoneNumber() == null || "".equals(userData.getMobilePhoneNumber())) {
                        Log.warring("[手机号mobilePhoneNumber为空]");
                        return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空");
                    }

                    if (userData.getTaxpayerCode() == null || "".equals(userData.getTaxpayerCode())) {
                        Log.warring("[税号taxpayerCode为空]");
                        return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号为：" + userData.getMobilePhoneNumber() + "税号taxpayerCode为空");
                    }
                    //appId+手机号+税号
                    loginid = appId + "_" + userData.getMobilePhoneNumber() + "_" + userData.getTaxpayerCode();
                    break;

                case 2:
                    //税务人员
                    //校验税务人员
                    if (userData.getTaxCode() == null || "".equals(userData.getTaxCode())) {
                        Log.warring("[税务人员代码taxCode为空]");
                        return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "税务人员代码taxCode为空");
                    }
                    loginid = appId + "_" + userData.getTaxCode();
                    break;

                case 3:
                    //运维人员

                    if (userData.getMobilePhoneNumber() == null || "".equals(userData.getMobilePhoneNumber())) {
                        Log.warring("[手机号mobilePhoneNumber为空]");
                        return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空");
                    }
                    loginid = appId + "_" + userData.getMobilePhoneNumber();
                    break;

                case 4:
                    //自然人
                    if (userData.getMobilePhoneNumber() == null || "".equals(userData.getMobilePhoneNumber())) {
                        Log.warring("[手机号mobilePhoneNumber为空]");
                        return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空");
                    }
                    if (userData.getIdentifyCard() == null || "".equals(userData.getIdentifyCard())) {
                        Log.warring("[身份证号identifyCard为空]");
                        return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号为：" + userData.getMobilePhoneNumber() + "身份证号identifyCard为空");
                    }
                    //loginId--appId_手机号_身份证号
                    loginid = appId + "_" + userData.getMobilePhoneNumber() + "_" + userData.getIdentifyCard();
                    break;

                default:
                    // An unparsable or unknown userType aborts the whole batch, again after
                    // earlier entries were already changed.
                    return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "userType无效");
            }

            //获取注册密码
            String pw = userData.getPassword();

            //密码加密
            String passwdToisc = PassWordUtil.getEncPassword(pw, loginid);

            //设置密码
            userData.setPassword(passwdToisc);
        }

        //token为空时先认证获取token
        if (token == null || "".equals(token)) {
            Log.info("[服务启动认证获取token]");
            Result authenticateResult = authenticate(appId);   //调用接口
            if (authenticateResult.getCode() != 20024 && authenticateResult.getCode() != 0) {
                Log.warring("[认证接口访问出错]:" + JSON.toJSONString(authenticateResult));
                return authenticateResult;

            }
            JSONObject data = JSON.parseObject(JSON.toJSONString(authenticateResult.getData()));
            token = (String) data.get("token");
            token1 = token;

        } else {
            token1 = token;
        }

        //调用用户管理接口
        Result httpResult;
        try {
            // The list itself is the request body, sent with the cached token and the appId_ticket
            // value.
            httpResult = HttpUtil.HttpPost(serverIpPort + mobileShieldApiPrefix + "/manageUserBatch", token1, appId + "_" + tickett, userDataList, timeout);
        } catch (Exception e) {
            Log.warring("[协同签名用户管理服务HTTP访问异常，异常原因:]" + e.getMessage());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "协同签名用户管理服务HTTP访问异常,异常原因:" + e.getMessage());
        }

        if (httpResult.getCode() != SystemConstrantEnum.OK.getCode()) {
            Log.warring("[用户管理服务访问不通-响应状态码:]" + httpResult.getData());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "用户管理服务访问失败,状态码:" + httpResult.getData());
        }
        JSONObject response = null;
        try {
            response = JSON.parseObject((String) httpResult.getData());  //string转json
        } catch (Exception e) {
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
        }

        //判断是否错误调用,返回的状态信息
        if (response.get("status") != null && response.get("status").equals("error")) {
            // A status of error stops here before errCode is read, with msg and data joined into
            // the FAIL message.
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), (response.get("msg") + "：" + response.get("data")));
        }
        //判断token是否过期
        int errcode = Integer.parseInt(((String) response.get("errCode")).replaceAll("^0[x|X]", ""), 16);
        // Values below 16777216 are either the retry value 131096 or another code returned with
        // msg and result; 16777216 and above are handled in the outer else.
        if (errcode < 16777216) {
            // 131096 is the base-16 reading of 20018, the value that triggers re-authentication on
            // the endpoints that use a code field.
            if (errcode == 131096) {
                Log.info("[token过期重新认证，重新请求]");
                Result authenticate = authenticate(appId);
                if (authenticate.getCode() == 0) {
                    JSONObject data1 = JSON.parseObject(JSON.toJSONString(authenticate.getData()));
                    token = (String) data1.get("token");
                    token1 = token;
                } else {
                    //若是其他错误则直接返回
                    return authenticate;
                }

                //用新的token调用用户管理接口
                Result httpResult1;
                try {
                    // The retry posts the same list, whose passwords were already replaced, so no
                    // entry is encrypted twice.
                    httpResult1 = HttpUtil.HttpPost(serverIpPort + mobileShieldApiPrefix + "/manageUserBatch", token1, appId + "_" + tickett, userDataList, timeout);
                } catch (Exception e) {
                    Log.warring("[协同签名用户管理服务HTTP访问异常，异常原因:]" + e.getMessage());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "协同签名用户管理服务HTTP访问异常,异常原因:" + e.getMessage());
                }

                if (httpResult1.getCode() != SystemConstrantEnum.OK.getCode()) {
                    Log.warring("[用户管理服务访问不通-响应状态码:]" + httpResult1.getData());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "用户管理服务访问失败,状态码:" + httpResult1.getData());
                }
                JSONObject response1 = null;
                try {
                    response1 = JSON.parseObject((String) httpResult1.getData());  //string转json
                } catch (Exception e) {
                    return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
                }

                //判断是否错误调用,返回的状态信息
                if (response1.get("status") != null && response1.get("status").equals("error")) {
                    return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), (response1.get("msg") + "：" + response1.get("data")));
                }
                Log.info("用户管理接口:" + JSON.toJSONString(response1));
                //判断正确调用,返回的状态信息
                int errcode1 = Integer.parseInt(((String) response1.get("errCode")).replaceAll("^0[x|X]", ""), 16);
                // Exactly 16777216 counts as success and is reported as code 0; any other value is
                // returned as the parsed number with msg and result.
                if (errcode1 == 16777216) {
                    return new Result(0, (String) response1.get("msg"), response1.get("result"));
                } else {
                    return new Result(Integer.parseInt(((String) response1.get("errCode")).replaceAll("^0[x|X]", ""), 16), (String) response1.get("msg"), response1.get("result"));                }
            } else {
                Log.info("用户管理接口:" + JSON.toJSONString(response));
                // Codes below 16777216 other than 131096 come back here without a retry.
                return new Result(Integer.parseInt(((String) response.get("errCode")).replaceAll("^0[x|X]", ""), 10), (String) response.get("msg"), response.get("result"));
            }
        } else {
            Log.info("用户管理接口" + JSON.toJSONString(response));
            //判断正确调用,返回的状态信息
            if (Integer.parseInt(((String) response.get("errCode")).replaceAll("^0[x|X]", ""), 16) == 16777216) {
                return new Result(0, (String) response.get("msg"), response.get("result"));
            } else {
                return new Result(Integer.parseInt(((String) response.get("errCode")).replaceAll("^0[x|X]", ""), 16), (String) response.get("msg"), response.get("result"));
            }
        }

    }

    /**
     * 用户查询接口
     *
     * @param taxpayerCode 统一社会信用代码
     * @return
     */
    public Result queryUserInfo(String taxpayerCode) {
        // Looks up users by taxpayer code through /queryUserInfo, with the same status, hex
        // errCode and single-retry handling as userManage.
        Log.info("[查询纳税人信息]");
        //判断serverIpPort是否为空，若为空，则直接返回
        if (serverIpPort == null || "".equals(serverIpPort)) {
            Log.warring("[缺少serverIpPort-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少serverIpPort参数-请检查配置文件");
        }

        //判断appId是否为空，若为空，则直接返回
        if (appId == null || "".equals(appId)) {
            Log.warring("[缺少appId-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少appId参数");
        }

        // Configuration is checked before the argument here, the reverse of the order in
        // getQRCodeResult.
        if (taxpayerCode == null || "".equals(taxpayerCode)) {
            Log.warring("[纳税人统一社会信用代码taxpayerCode为空]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "纳税人统一社会信用代码taxpayerCode为空");
        }

        //初始化 token
        String token1 = "";


        //封装请求体
        Map<String, Object> httpParam = new HashMap<String, Object>();
        httpParam.put("taxpayerCode", taxpayerCode);
        // The body carries both the taxpayer code and the configured appId.
        httpParam.put("appId", appId);

        //token为空时先认证获取token
        if (token == null || "".equals(token)) {
            Log.info("[服务启动认证获取token]");
            Result authenticateResult = authenticate(appId);   //调用接口
            if (authenticateResult.getCode() != 20024 && authenticateResult.getCode() != 0) {
                Log.warring("[认证接口访问出错]:" + JSON.toJSONString(authenticateResult));
                return authenticateResult;

            }
            JSONObject data = JSON.parseObject(JSON.toJSONString(authenticateResult.getData()));
            token = (String) data.get("token");
            token1 = token;

        } else {
            token1 = token;
        }

        //调用纳税人信息查询接口
        Result httpResult;
        CloseableHttpResponse response1 = null;
        try {
            // Posts the small parameter map with the cached token and the appId_ticket value.
            httpResult = HttpUtil.HttpPost(serverIpPort + mobileShieldApiPrefix + "/queryUserInfo", token1, appId + "_" + tickett, httpParam, timeout);
        } catch (Exception e) {
            Log.warring("[纳税人信息查询服务HTTP访问异常，异常原因:]" + e.getMessage());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "纳税人信息查询服务HTTP访问异常，异常原因:" + e.getMessage());
        }

        if (httpResult.getCode() != SystemConstrantEnum.OK.getCode()) {
            Log.warring("[纳税人信息查询接口访问不通-响应状态码:]" + httpResult.getData());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "纳税人信息查询访问失败，状态码:" + httpResult.getData());
        }
        JSONObject response = null;
        try {
            response = JSON.parseObject((String) httpResult.getData());  //string转json
        } catch (Exception e) {
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
        }

        //判断是否错误调用,返回的状态信息
        if (response.get("status") != null && response.get("status").equals("error")) {
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), (response.get("msg") + "：" + response.get("data")));
        }

        //判断token是否过期
        int errcode = Integer.parseInt(((String) response.get("errCode")).replaceAll("^0[x|X]", ""), 16);
        if (errcode < 16777216) {
            if (errcode == 131096) {
                Log.info("[token过期重新认证，重新请求]");
                Result authenticate = authenticate(appId);
                if (authenticate.getCode() == 0) {
                    JSONObject data1 = JSON.parseObject(JSON.toJSONString(authenticate.getData()));
                    token = (String) data1.get("token");
                    token1 = token;
                } else {
                    //若是其他错误则直接返回
                    return authenticate;
                }

                //用新的token调用纳税人信息查询接口
                Result httpResult1;
                try {
                    // The retry reuses the same parameter map with the new token.
                    httpResult1 = HttpUtil.HttpPost(serverIpPort + mobileShieldApiPrefix + "/queryUserInfo", token1, appId + "_" + tickett, httpParam, timeout);
                } catch (Exception e) {
                    Log.warring("[纳税人信息查询服务HTTP访问异常，异常原因:]" + e.getMessage());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "纳税人信息查询服务HTTP访问异常，异常原因:" + e.getMessage());
                }

                if (httpResult1.getCode() != SystemConstrantEnum.OK.getCode()) {
                    Log.warring("[纳税人信息查询服务访问不通-响应状态码:]" + httpResult1.getData());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "纳税人信息查询服务访问失败，状态码:" + httpResult1.getData());
                }
                JSONObject response2 = null;
                try {
                    response2 = JSON.parseObject((String) httpResult1.getData());  //string转json
                } catch (Exception e) {
                    return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
                }

                //判断是否错误调用,返回的状态信息
                if (response2.get("status") != null && response2.get("status").equals("error")) {
                    return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), (response2.get("msg") + "：" + response2.get("data")));
                }
                Log.info("纳税人信息查询接口:" + JSON.toJSONString(response2));
                //判断正确调用,返回的状态信息
                int errcode2 = Integer.parseInt(((String) response2.get("errCode")).replaceAll("^0[x|X]", ""), 16);
                if (errcode2 == 16777216) {
                    // On success the userInfos array is serialised and parsed again into a list of
                    // maps that becomes the data, while any other code returns the result field
                    // instead.
                    List<Map<String, String>> userInfos = (List) JSONArray.parse(JSON.toJSONString(response2.get("userInfos")));
                    return new Result(0, (String) response2.get("msg"), userInfos);
                } else {
                    return new Result(Integer.parseInt(((String) response2.get("errCode")).replaceAll("^0[x|X]", ""), 16), (String) response2.get("msg"), response2.get("result"));
                }
            } else {
                Log.info("纳税人信息查询接口:" + JSON.toJSONString(response));
                // Codes below 16777216 other than the retry value come back here with msg and
                // result.
                return new Result(Integer.parseInt(((String) response.get("errCode")).replaceAll("^0[x|X]", ""), 10), (String) response.get("msg"), response.get("result"));
            }
        } else {
            Log.info("纳税人信息查询接口" + JSON.toJSONString(response));
            //判断正确调用,返回的状态信息
            if (Integer.parseInt(((String) response.get("errCode")).replaceAll("^0[x|X]", ""), 16) == 16777216) {
                // Same userInfos conversion as the retry path, used when no re-authentication was
                // needed.
                List<Map<String, String>> userInfos = (List) JSONArray.parse(JSON.toJSONString(response.get("userInfos")));
                return new Result(0, (String) response.get("msg"), userInfos);
            } else {
                return new Result(Integer.parseInt(((String) response.get("errCode")).replaceAll("^0[x|X]", ""), 16), (String) response.get("msg"), response.get("result"));
            }
        }
    }

    /**
     * 流量监控
     *
     * @param createTime
     * @return Result
     */
    public Result flowMonitor(String createTime) {

        //判断appId是否为空，若为空，则直接返回
        if (appId == null || "".equals(appId)) {
            // Queries /flowMonitor for appId and a caller-supplied createTime, using the
            // code-field reply format and the single retry on 20018.
            Log.warring("[缺少appId-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少appId参数");
        }

        //判断createTime是否为空，若为空，则直接返回
        if (createTime == null || "".equals(createTime)) {
            // createTime is only checked for null and empty; its format is passed to the service
            // unchecked.
            Log.warring("[createTime为空]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "createTime为空");
        }

        //初始化 token
        String token1 = "";


        //封装请求体
        Map<String, Object> httpParam = new HashMap<String, Object>();
        httpParam.put("appId", appId);
        // The body holds appId and createTime exactly as given.
        httpParam.put("createTime", createTime);

        //token为空时先认证获取token
        if (token == null || "".equals(token)) {
            // Same lazy first authentication as the other remote methods, sharing the static
            // token.
            Log.info("[服务启动认证获取token]");
            Result authenticateResult = authenticate(appId);   //调用接口
            if (authenticateResult.getCode() != 20024 && authenticateResult.getCode() != 0) {
                Log.warring("[认证接口访问出错]:" + JSON.toJSONString(authenticateResult));
                return authenticateResult;

            }
            JSONObject data = JSON.parseObject(JSON.toJSONString(authenticateResult.getData()));
            token = (String) data.get("token");
            token1 = token;

        } else {
            token1 = token;
        }

        //调用流量监控接口
        Result httpResult;
        try {
            // Uses authPrefix, the same prefix as /authenticate.
            httpResult = HttpUtil.HttpPost(serverIpPort + authPrefix + "/flowMonitor", token1, appId + "_" + tickett, httpParam, timeout);
        } catch (Exception e) {
            Log.warring("[协同签名流量监控服务HTTP访问异常，异常原因:]" + e.getMessage());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "协同签名流量监控服务HTTP访问异常,异常原因:" + e.getMessage());
        }

        if (httpResult.getCode() != SystemConstrantEnum.OK.getCode()) {
            Log.warring("[流量监控服务访问不通-响应状态码:]" + httpResult.getData());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "流量监控服务访问失败,状态码:" + httpResult.getData());
        } else {
            JSONObject response = null;
            try {
                response = JSON.parseObject((String) httpResult.getData());  //string转json
            } catch (Exception e) {
                return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
            }
            //判断token是否过期
            int errcode = Integer.parseInt(String.valueOf(response.get("code")));
            if (errcode == 20018) {
                Log.info("[token过期重新认证，重新请求]");
                Result authenticate = authenticate(appId);
                if (authenticate.getCode() == 0) {
                    JSONObject data1 = JSON.parseObject(JSON.toJSONString(authenticate.getData()));
                    token = (String) data1.get("token");
                    token1 = token;
                } else {
                    //若是其他错误则直接返回
                    return authenticate;
                }

                //用新的token调用流量监控接口
                Result httpResult1;
                try {
                    httpResult1 = HttpUtil.HttpPost(serverIpPort + authPrefix + "/flowMonitor", token1, appId + "_" + tickett, httpParam, timeout);
                } catch (Exception e) {
                    Log.warring("[流量监控服务HTTP访问异常，异常原因:]" + e.getMessage());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "流量监控服务HTTP访问异常,异常原因:" + e.getMessage());
                }

                //判断响应状态码
                if (httpResult1.getCode() != SystemConstrantEnum.OK.getCode()) {
                    Log.warring("[流量监控服务访问不通-响应状态码:]" + httpResult1.getData());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "流量监控服务访问失败,状态码:" + httpResult1.getData());
                } else {
                    JSONObject response1 = null;
                    try {
                        response1 = JSON.parseObject((String) httpResult1.getData());  //string转json
                    } catch (Exception e) {
                        return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
                    }


                    Log.info("[协同签名流量监控接口]" + JSON.toJSONString(response1));

                    // The retried answer is mapped by checkResponseBody whatever its code.
                    return checkResponseBody(response1);
                }
            } else {
                //过期之外的结果，直接返回
                Log.info("[协同签名流量监控接口]:" + JSON.toJSONString(response));
                return checkResponseBody(response);
            }
        }

    }

    /**
     * 认证
     *
     * @param appId
     * @return
     */
    public Result authenticate(String appId) {

        // Gets a token for the given appId from /authenticate; every caller here passes the
        // configured appId.
        Map<String, Object> httpParam = new HashMap<String, Object>();

        //请求体赋值
        httpParam.put("appId", appId);

        //判断serverIpPort是否为空，若为空，则直接返回
        if (serverIpPort == null || "".equals(serverIpPort)) {
            // This check runs before the request because serverIpPort starts the URL.
            Log.warring("[从配置文件中读取serverIpPort失败]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少serverIpPort参数-请检查配置文件");
        }


        //输出响应
        Result httpResult;
        try {
            // This HttpPost overload has no token argument and takes the body before the
            // appId_ticket value.
            httpResult = HttpUtil.HttpPost(serverIpPort + authPrefix + "/authenticate", httpParam, appId + "_" + tickett, timeout);
        } catch (Exception e) {
            Log.warring("[认证服务HTTP访问异常，异常原因:]" + e.getMessage());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "认证服务HTTP访问异常,异常原因:" + e.getMessage());
        }

        //判断响应状态码
        if (httpResult.getCode() != SystemConstrantEnum.OK.getCode()) {
            // A non-OK transport result is turned into the HTTP code, with the reported status in
            // the message.
            Log.warring("[认证服务访问不通-响应状态码:]" + httpResult.getData());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "认证服务访问失败，状态码:" + httpResult.getData());
        } else {

            JSONObject response = null;
            try {
                response = JSON.parseObject((String) httpResult.getData());  //string转json
            } catch (Exception e) {
                return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
            }

            // Callers read data.token from this Result, so a successful answer must carry the
            // token inside its data.
            return checkResponseBody(response);
        }
    }


    /**
     * 服务访问凭据
     *
     * @param ticket
     * @return
     */
    public Result setTicket(String ticket) {
        // Stores the ticket that every later request sends as appId_ticket.
        Log.info("设置认证票据");

        if (ticket == null || "".equals(ticket)) {
            Log.warring("[ticket为空]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "ticket为空");
        }
        // Exactly 16 characters are required; the content itself is not checked.
        if (ticket.length() != 16) {
            Log.warring("[ticket不是16位数据]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "ticket不是16位数据");
        }
        // Stored statically, so it applies to every instance and to every later HTTP call until
        // setTicket runs again.
        tickett = ticket;

        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage());
    }


    /**
     * 检查服务返回结果
     *
     * @param response
     * @return
     */
    public Result checkResponseBody(JSONObject response) {

        // The two branches differ only in whether data is attached: 20000 becomes 0 and any other
        // code passes through with message, e.g. {code:20018, message:m} gives Result(20018, m)
        // without data.
        if (response.get("data") == null) {
            // A missing code becomes the text null through String.valueOf and throws
            // NumberFormatException instead of returning a Result.
            if (Integer.parseInt(String.valueOf(response.get("code"))) == 20000) {
                return new Result(0, (String) response.get("message"));

            } else {
                return new Result(Integer.parseInt(String.valueOf(response.get("code"))), (String) response.get("message"));
            }
        } else {
            if (Integer.parseInt(String.valueOf(response.get("code"))) == 20000) {
                return new Result(0, (String) response.get("message"), response.get("data"));
            } else {
                return new Result(Integer.parseInt(String.valueOf(response.get("code"))), (String) response.get("message"), response.get("data"));
            }

        }
    }


    //利用正则表达式判断字符串是否是16进制的
    private boolean isHexStr(String str) {
        // The anchored pattern with + rejects the empty string, accepts upper- and lower-case
        // digits, and accepts odd lengths as well.
        String regEx = "^[0-9A-Fa-f]+$";//16进制的数字为：0-9，A,B,C,D,E,F
        Pattern pattern = Pattern.compile(regEx);
        // Pattern.matcher throws on null, so every caller checks for null and empty before calling
        // this.
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Variant of scanQRCodeAuth that puts a login id built from the phone number into the payload
     * in place of tagCode.
     */
    public Result scanQRCodeAuths(String mobilePhoneNumber) {
        //判断appId是否为空，若为空，则直接返回
        if ("".equals(appId) || appId == null) {
            Log.warring("[生成身份认证二维码-缺少appId]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少appId参数-请检查配置文件");
        }

        //封装并加密json字符串为二维码-唯一标识
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSSS");
        String format = dateFormat.format(now);
        String randomNum = String.valueOf(RANDOM.nextInt(900000) + 100000);
        String key = appId + "110" + format + randomNum;
        // The hyphen form appId-phone matches the login id built for userType 5 in the CommonUser
        // userRegister, not the underscore forms of types 1 to 4.
        String loginid = appId + "-" + mobilePhoneNumber;
        //封装json结构字符（包括随机key,loginid）--sm4加密-base64转码--PNG格式
        Map<String, Object> keyData = new HashMap<String, Object>();
        keyData.put("key", key);
        // The payload holds key and loginid; a null phone still produces appId-null here, since
        // this method does not check it.
        keyData.put("loginid", loginid);
        String jsonString = JSON.toJSONString(keyData);
        byte data[] = new byte[0];
        try {
            data = new SMS4().sm4Encode(jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.warring("[数据编码异常]");
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "数据编码异常");
        }
        String sendJsonString = new IscJcrypt().byteTobase64(data);
        sendJsonString = "xtqm_" + sendJsonString;

        //3.生成带指定信息的二维码图片
        QRcodeUtil qRcodeUtil = new QRcodeUtil();
        BufferedImage im = null;
        try {
            // Uses QRcodeUtil.QREncodes, whereas the tagCode variants call QREncode.
            im = qRcodeUtil.QREncodes(sendJsonString);
        } catch (IOException e) {
            Log.warring("[生成扫码认证二维码错误-1]" + e);
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "生成扫码认证二维码错误");
        }

        //4.写入数据流
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        String base64Img = "";
        try {
            ImageIO.write(im, "PNG", bo);
            base64Img = new IscJcrypt().byteTobase64(bo.toByteArray());
        } catch (IOException e) {
            Log.warring("[生成扫码认证二维码错误-2]" + e);
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "生成扫码认证二维码错误");
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    Log.warring("关闭资源失败！！");
                }
            }
        }

        //5.封装返回
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("key", key);          // 二维码的唯一标识
        // Returns the same key and data-URI pair as scanQRCodeAuth, so getQRCodeResult polls it in
        // the same way.
        resultMap.put("base64Img", "data:image/png;base64," + base64Img);
        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), resultMap);
    }

    /**
     * Text-only counterpart of scanQRCodeAuths, returning the prefixed ciphertext instead of an
     * image.
     */
    public Result scanQRCodeAuthContents(String mobilePhoneNumber) {
        //判断appId是否为空，若为空，则直接返回
        if ("".equals(appId) || appId == null) {
            Log.warring("[生成身份认证二维码-缺少appId]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少appId参数-请检查配置文件");
        }

        //封装并加密json字符串为二维码-唯一标识
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSSS");
        String format = dateFormat.format(now);
        String randomNum = String.valueOf(RANDOM.nextInt(900000) + 100000);
        String key = appId + "110" + format + randomNum;
        // Same hyphen-joined login id as scanQRCodeAuths.
        String loginid = appId + "-" + mobilePhoneNumber;
        //封装json结构字符（包括随机key,loginid）--sm4加密-base64转码
        Map<String, Object> keyData = new HashMap<String, Object>();
        keyData.put("key", key);
        keyData.put("loginid", loginid);
        String jsonString = JSON.toJSONString(keyData);
        byte data[] = new byte[0];
        try {
            data = new SMS4().sm4Encode(jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.warring("[数据编码异常]");
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "数据编码异常");
        }
        String sendJsonString = new IscJcrypt().byteTobase64(data);
        // The prefixed Base64 text is returned as QRCodeContent together with the key.
        String sendJsonStringAddTag = "xtqm_" + sendJsonString;

        //3.封装返回
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("key", key);          // 二维码的唯一标识
        resultMap.put("QRCodeContent", sendJsonStringAddTag);
        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), resultMap);
    }

    /**
     * Signing variant keyed by phone number: same checks and digest as scanQRCodeSign, but the
     * payload carries a login id and the phone number in place of tagCode.
     */
    public Result scanQRCodeSigns(String strData, String mobilePhoneNumber) {
        //判断appId是否为空
        if ("".equals(appId) || appId == null) {
            Log.warring("");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少appId参数-请检查配置文件");
        }

        //判断原数据是否为空
        if ("".equals(strData) || strData == null) {
            Log.warring("[生成扫码签名二维码-缺少strData]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少待签名数据strData参数");
        }

        //判断原数据是否为16进制字符串
        if (!isHexStr(strData)) {
            Log.warring("[待签名数据不是16进制字符串]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "验签原数据需要UTF8字符集 16进制字符串");
        }

        //判断手机号是否为空
        if ("".equals(mobilePhoneNumber) || mobilePhoneNumber == null) {
            // The phone number is required here because it forms both loginid and a payload field
            // of its own.
            Log.warring("[生成扫码签名二维码-缺少mobilePhoneNumber]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少手机号mobilePhoneNumber参数");
        }

        //封装并加密json字符串为二维码-唯一标识
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSSS");
        String format = dateFormat.format(now);
        String randomNum = String.valueOf(RANDOM.nextInt(900000) + 100000);
        // Uses the 210 signing marker, as scanQRCodeSign does.
        String key = appId + "210" + format + randomNum;
        String loginid = appId + "-" + mobilePhoneNumber;
        String data = "";
        IscJcrypt isc = new IscJcrypt();
        // Half the hex length is the byte count, as in the other signing methods, and a digest
        // failure only logs and leaves data empty.
        int errCode = isc.digestData(strData, strData.length() / 2, "GBSM3");
        if (errCode == 0) {
            data = isc.getStrResult();
        } else {
            Log.warring("[对签名原数据做SM3失败]");
        }
        //封装json结构字符（包括随机key,待签数据,loginid,手机号）--sm4加密-base64转码--PNG格式
        Map<String, Object> keyData = new HashMap<String, Object>();
        keyData.put("key", key);
        keyData.put("data", data);
        keyData.put("loginid", loginid);
        // The phone number appears in the payload both alone and inside loginid.
        keyData.put("mobilePhoneNumber", mobilePhoneNumber);
        String jsonString = JSON.toJSONString(keyData);
        byte msg[] = new byte[0];
        try {
            msg = new SMS4().sm4Encode(jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.warring("数据编码异常");
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "数据编码异常");
        }
        String sendJsonString = new IscJcrypt().byteTobase64(msg);
        String sendJsonStringAddTag = "xtqm_" + sendJsonString;

        //生成带指定信息的二维码图片
        QRcodeUtil qRcodeUtil = new QRcodeUtil();
        BufferedImage im = null;
        try {
            // Uses QREncodes, like scanQRCodeAuths.
            im = qRcodeUtil.QREncodes(sendJsonStringAddTag);
        } catch (IOException e) {
            Log.warring("[生成扫码签名二维码错误-1]" + e);
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "生成扫码签名二维码错误");
        }

        //写入数据流
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        String base64Img = "";
        try {
            ImageIO.write(im, "PNG", bo);
            base64Img = new IscJcrypt().byteTobase64(bo.toByteArray());
        } catch (IOException e) {
            Log.warring("[生成扫码签名二维码错误-2]" + e);
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "生成扫码签名二维码错误");
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    Log.warring("关闭资源失败！！");
                }
            }
        }

        //封装返回
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("key", key);          // 二维码的唯一标识
        resultMap.put("base64Img", "data:image/png;base64," + base64Img);
        // The key lets verifySign fetch the signature made for this request.
        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), resultMap);
    }

    /**
     * Text-only counterpart of scanQRCodeSigns, with the same checks, digest and payload fields.
     */
    public Result scanQRCodeSignContents(String strData, String mobilePhoneNumber) {
        //判断appId是否为空
        if ("".equals(appId) || appId == null) {
            Log.warring("");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少appId参数-请检查配置文件");
        }

        //判断原数据是否为空
        if ("".equals(strData) || strData == null) {
            Log.warring("[生成扫码签名二维码-缺少strData]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少待签名数据strData参数");
        }

        //判断原数据是否为16进制字符串
        if (!isHexStr(strData)) {
            Log.warring("[待签名数据不是16进制字符串]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "验签原数据需要UTF8字符集 16进制字符串");
        }

        //判断手机号是否为空
        if ("".equals(mobilePhoneNumber) || mobilePhoneNumber == null) {
            Log.warring("[生成扫码签名二维码-缺少mobilePhoneNumber]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少手机号mobilePhoneNumber参数");
        }

        //封装并加密json字符串为二维码-唯一标识
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSSS");
        String format = dateFormat.format(now);
        String randomNum = String.valueOf(RANDOM.nextInt(900000) + 100000);
        String key = appId + "210" + format + randomNum;
        // Hyphen-joined login id, the same form as in the other phone-based QR methods.
        String loginid = appId + "-" + mobilePhoneNumber;
        String data = "";
        IscJcrypt isc = new IscJcrypt();
        // The same digest call as in the other signing methods: hex text, half its length as byte
        // count, and the GBSM3 algorithm name.
        int errCode = isc.digestData(strData, strData.length() / 2, "GBSM3");
        if (errCode == 0) {
            data = isc.getStrResult();
        } else {
            Log.warring("[对签名原数据做SM3失败]");
        }
        //封装json结构字符（包括随机key,待签数据,手机号,loginid）--sm4加密-base64转码
        Map<String, Object> keyData = new HashMap<String, Object>();
        keyData.put("key", key);
        keyData.put("data", data);
        keyData.put("mobilePhoneNumber", mobilePhoneNumber);
        keyData.put("loginid", loginid);
        String jsonString = JSON.toJSONString(keyData);
        byte msg[] = new byte[0];
        try {
            msg = new SMS4().sm4Encode(jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.warring("数据编码异常");
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "数据编码异常");
        }
        String sendJsonString = new IscJcrypt().byteTobase64(msg);
        // The prefixed Base64 text is returned with the key instead of being drawn as an image.
        String sendJsonStringAddTag = "xtqm_" + sendJsonString;


        //封装返回
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("key", key);          // 二维码的唯一标识
        resultMap.put("QRCodeContent", sendJsonStringAddTag);
        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), resultMap);
    }

    /**
     * Parses hex-encoded CMS SignedData and returns the serial number of its first signer under
     * number; only the structure is read here.
     */
    public Result getSignatureResults(String SignatureResults) {

        // Turns the hex text into the encoded bytes that CMSSignedData parses; a CMSException
        // returns FAIL.
        byte[] decode = HexUtil.decodeHex(SignatureResults);
        CMSSignedData s=null;
        try {
            s = new CMSSignedData(decode);
        } catch (CMSException e) {
            Log.warring("获取签名结果异常异常");
            return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "获取签名结果异常异常");
        }
        //证书列表
        s.getCertificates();
        //签名者列表（包含签名算法等属性）
        SignerInformationStore signers = s.getSignerInfos();
        // Signers come from the SignerInfos store, and only the first entry is used below.
        Collection c = signers.getSigners();
        ArrayList<SignerInformation> c1 = (ArrayList<SignerInformation>) c;
        //签名证书序列号,可以通过此信息在证书栈中确定唯一签名证书。
        String number= HexUtil.encodeHexStr(c1.get(0).getSID().getSerialNumber().toByteArray());


        Map<String, Object> resultMap = new HashMap<String, Object>();
        // The serial is BigInteger.toByteArray rendered as hex, so a serial whose top bit is set
        // gains a leading zero byte, e.g. 128 becomes 0080.
        resultMap.put("number", number);
        return new Result(SystemConstrantEnum.OK.getCode(), SystemConstrantEnum.OK.getMessage(), resultMap);

    }
    /**
     * Same routing and token flow as the UserData overload plus a fifth type posted to
     * /pushUserInfo; no password check or encryption happens before the object is posted.
     */
    public Result userRegister(CommonUser commonUser) {
        String token1 = "";     //authorization
        String loginid = "";
        // A null entity returns before any configuration check.
        if (commonUser == null) {
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "缺少注册参数实体类参数");
        }

        //判断appId是否为空，若为空，则直接返回
        if (appId == null || "".equals(appId)) {
            Log.warring("[缺少appId-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少appId参数");
        }

        //判断为空
        if (commonUser.getUserType() == null || "".equals(commonUser.getUserType())) {
            Log.warring("[人员类型UserType为空]");
            return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "人员类型userType为空");
        }

        //判断serverIpPort是否为空，若为空，则直接返回
        if (serverIpPort == null || "".equals(serverIpPort)) {
            Log.warring("[缺少serverIpPort-请检查配置文件]");
            return new Result(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getMessage(), "缺少serverIpPort参数-请检查配置文件");
        }


        //封装请求体，赋值appId
        commonUser.setAppId(appId);

        String URL = "";
        //判断路由
        int userType = 0;
        try {
            // A non-numeric userType leaves 0, which reaches the default branch and returns the
            // invalid-userType FAIL.
            userType = Integer.parseInt(commonUser.getUserType());
        } catch (NumberFormatException e) {
            Log.warring("[协同签名用户注册-输入的人员类型无效]");
        }

        switch (userType) {
            case 1:
                Log.info("[纳税人员注册]");
                URL = serverIpPort + userPrefix + "/registerTaxpayer";
                if (commonUser.getMobilePhoneNumber() == null || "".equals(commonUser.getMobilePhoneNumber())) {
                    Log.warring("[手机号mobilePhoneNumber为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空", false);
                }

                if (commonUser.getTaxpayerCode() == null || "".equals(commonUser.getTaxpayerCode())) {
                    Log.warring("[税号taxpayerCode为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "税号taxpayerCode为空", false);
                }
                //appId+手机号+税号
                loginid = appId + "_" + commonUser.getMobilePhoneNumber() + "_" + commonUser.getTaxpayerCode();
                break;
            case 2:
                URL = serverIpPort + userPrefix + "/registerTaxman";
                Log.info("[税务人员注册]");
                //校验税务人员
                if (commonUser.getTaxCode() == null || "".equals(commonUser.getTaxCode())) {
                    Log.warring("[税务人员代码taxCode为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "税务人员代码taxCode为空", false);
                }
                loginid = appId + "_" + commonUser.getTaxCode();
                break;
            case 3:
                //运维人员

                URL = serverIpPort + userPrefix + "/registerMaintain";
                Log.info("[运维人员注册]");
                if (commonUser.getMobilePhoneNumber() == null || "".equals(commonUser.getMobilePhoneNumber())) {
                    Log.warring("[手机号mobilePhoneNumber为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空", false);
                }
                loginid = appId + "_" + commonUser.getMobilePhoneNumber();
                break;
            case 4:

                //自然人
                URL = serverIpPort + userPrefix + "/registerNatural";
                if (commonUser.getMobilePhoneNumber() == null || "".equals(commonUser.getMobilePhoneNumber())) {
                    Log.warring("[手机号mobilePhoneNumber为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空", false);
                }
                if (commonUser.getIdentifyCard() == null || "".equals(commonUser.getIdentifyCard())) {
                    Log.warring("[身份证号identifyCard为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "身份证号identifyCard为空", false);
                }

                Log.info("[自然人用户注册]");
                //loginId--appId_手机号_身份证号
                loginid = appId + "_" + commonUser.getMobilePhoneNumber() + "_" + commonUser.getIdentifyCard();
                break;
            case 5:

                //通用人员
                URL = serverIpPort + servicePrefix + "/pushUserInfo";
                // Type 5 posts under servicePrefix, the prefix also used by /getValue, and needs
                // only a phone number.
                Log.info("[通用人员注册]");
                if (commonUser.getMobilePhoneNumber() == null || "".equals(commonUser.getMobilePhoneNumber())) {
                    Log.warring("[手机号mobilePhoneNumber为空]");
                    return new Result(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), SystemConstrantEnum.PARAM_NOT_FIND.getMessage(), "手机号mobilePhoneNumber为空", false);
                }
                //loginId--appId-手机号
                loginid = appId + "-" + commonUser.getMobilePhoneNumber();
                break;

            default:
                // Types outside 1 to 5 end here before any token or network work.
                return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "userType无效", false);

        }


        //token为空时先认证获取token
        if (token == null || "".equals(token)) {
            // Same lazy first authentication as the other remote methods, accepting 0 or 20024.
            Log.info("[服务启动认证获取token]");
            Result authenticateResult = authenticate(appId);   //调用接口
            if (authenticateResult.getCode() != 20024 && authenticateResult.getCode() != 0) {
                Log.warring("[认证接口访问出错]:" + JSON.toJSONString(authenticateResult));
                return authenticateResult;

            }
            JSONObject data = JSON.parseObject(JSON.toJSONString(authenticateResult.getData()));
            token = (String) data.get("token");
            token1 = token;

        } else {
            token1 = token;
        }


        Result httpResult;
        try {
            // Posts commonUser as given, with appId already set on it.
            httpResult = HttpUtil.HttpPost(URL, token1, appId + "_" + tickett, commonUser, timeout);
        } catch (Exception e) {
            Log.warring("[协同签名用户注册服务HTTP访问异常，异常原因:]" + e.getMessage());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "协同签名用户注册服务HTTP访问异常,异常原因:" + e.getMessage());
        }


        //判断响应状态码
        if (httpResult.getCode() != SystemConstrantEnum.OK.getCode()) {
            Log.warring("[用户注册服务访问不通-响应状态码:]" + httpResult.getData());
            return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "人员注册服务访问失败,状态码:" + httpResult.getData());
        } else {
            JSONObject response = null;
            try {
                response = JSON.parseObject((String) httpResult.getData());  //string转json
            } catch (Exception e) {
                return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
            }

            //判断token是否过期
            int errcode = Integer.parseInt(String.valueOf(response.get("code")));
            // On 20018 the same URL and object are posted once more after re-authentication.
            if (errcode == 20018) {
                Log.info("[token过期重新认证，重新请求]");
                Result authenticate = authenticate(appId);
                if (authenticate.getCode() == 0) {
                    JSONObject data1 = JSON.parseObject(JSON.toJSONString(authenticate.getData()));
                    token = (String) data1.get("token");
                    token1 = token;
                } else {
                    //若是其他错误则直接返回
                    return authenticate;
                }

                //用新的token调用人员注册接口并返回结果
                Result httpResult1;
                try {
                    httpResult1 = HttpUtil.HttpPost(URL, token1, appId + "_" + tickett, commonUser, timeout);
                } catch (Exception e) {
                    Log.warring("[协同签名用户注册服务HTTP访问异常，异常原因:]" + e.getMessage());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "协同签名用户注册服务HTTP访问异常,异常原因:" + e.getMessage());
                }

                //判断响应状态码
                if (httpResult1.getCode() != SystemConstrantEnum.OK.getCode()) {
                    Log.warring("[用户注册服务访问不通-响应状态码:]" + httpResult1.getData());
                    return new Result(SystemConstrantEnum.HTTP.getCode(), SystemConstrantEnum.HTTP.getMessage(), "人员注册服务访问失败,状态码:" + httpResult1.getData());
                } else {
                    JSONObject result1 = null;
                    try {
                        result1 = JSON.parseObject((String) httpResult1.getData()); //string转json
                    } catch (Exception e) {
                        return new Result(SystemConstrantEnum.FAIL.getCode(), SystemConstrantEnum.FAIL.getMessage(), "失败原因:" + e.getMessage());
                    }
                    Log.info("[协同签名用户注册接口]" + JSON.toJSONString(result1));
                    return checkResponseBody(result1);
                }
            } else {
                //过期之外的结果，直接返回
                Log.info("[协同签名用户注册接口]:" + JSON.toJSONString(response));
                // Answers other than 20018 are mapped through checkResponseBody directly.
                return checkResponseBody(response);
            }
        }
    }
}
