/*
 * Renders text as a 300×300 pixel QR code image with ZXing; both public entry points share one
 * private encoder, so they always give the same image.
 */
package xtqm.code.server.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成工具类
 */
public class QRcodeUtil {
    private static final int SIZE = 300;

    /**
     * 生成二维码图片(扫码认证、扫码签名)
     */
    public BufferedImage QREncode(String content) throws IOException {
        return encode(content);
    }

    /**
     * 生成二维码图片(按手机号的扫码认证、扫码签名)
     */
    public BufferedImage QREncodes(String content) throws IOException {
        return encode(content);
    }

    private BufferedImage encode(String content) throws IOException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // The UTF-8 hint makes Chinese and other non-ASCII content encode as UTF-8 rather than in
        // ZXing's default charset.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        try {
            return MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints));
        } catch (WriterException | IllegalArgumentException e) {
            // ZXing failures, including the IllegalArgumentException thrown for empty content,
            // come out as the one declared IOException, with the cause kept.
            throw new IOException("二维码生成失败: " + e.getMessage(), e);
        }
    }
}
