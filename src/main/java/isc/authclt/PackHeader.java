/*
 * Encodes and decodes a fixed 32-byte big-endian packet header. Callers fill a default header
 * through the setters and call toByteBuffer to serialize it, or pass received bytes to the
 * byte-array constructor. That constructor runs one private reader per field, each at a fixed
 * absolute offset, and caches each value in a field; the public no-argument getters then return
 * those cached values. The field order in toByteBuffer must match the offsets the readers use,
 * since nothing else ties the two together.
 */
package isc.authclt;

import java.nio.ByteBuffer;

public class PackHeader {
    private short packMark;
    private byte packVer;
    private byte packFlag;
    private short packLen; // 包长包括包头和包尾的长度
    private short dataLen; // 数据包长度
    private int packNum; // 会话包序号 预留
    private int packMac; // mac校验值
    private int sendTime; //预留
    private int recvTime; //预留
    private int respTime; //预留
    private short packLenH; //高字节 预留
    private short dataLenH; //高字节 预留
    /**
     * Total header length: 2+1+1+2+2 bytes, then five 4-byte ints, then two shorts, so 8+20+4=32.
     * toByteBuffer allocates exactly this much, so writing one more field would overflow the
     * buffer.
     */
    private static final int size = 32;

    public PackHeader() {
        packMark = 0;
        packVer = 0;
        packFlag = 0;
        packLen = 0;
        dataLen = 0;
        packNum = 0;
        packMac = 0;
        sendTime = 0;
        recvTime = 0;
        respTime = 0;
        packLenH = 0;
        dataLenH = 0;
    }

    /**
     * The readers use absolute offsets, so the array is read from index 0 and bytes past 32 are
     * ignored. A buffer shorter than 32 bytes fails every reader's length check and leaves all
     * fields at 0 instead of throwing.
     */
    public PackHeader(byte[] buf) {
        ByteBuffer bytebuffer = ByteBuffer.wrap(buf);
        getPackMark(bytebuffer);
        getPackVer(bytebuffer);
        getPackFlag(bytebuffer);
        getPackPackLen(bytebuffer);
        getDataLen(bytebuffer);
        getPackNum(bytebuffer);
        getPackMac(bytebuffer);
        getSendTime(bytebuffer);
        getRecvTime(bytebuffer);
        getRespTime(bytebuffer);
        getPackLenH(bytebuffer);
        getDataLenH(bytebuffer);
    }

    public static int toSize() {
        return size;
    }

    /**
     * Writes the fields in offset order, big-endian, which is ByteBuffer's default. The returned
     * buffer is not flipped: its position is 32 and nothing remains for relative reads, so callers
     * need flip() or array(); absolute gets, as the readers use, still work.
     */
    public ByteBuffer toByteBuffer() {
        ByteBuffer bytebuffer = ByteBuffer.allocate(PackHeader.size);
        bytebuffer.putShort(this.packMark);
        bytebuffer.put(this.packVer);
        bytebuffer.put(this.packFlag);
        bytebuffer.putShort(this.packLen);
        bytebuffer.putShort(this.dataLen);
        bytebuffer.putInt(this.packNum);
        bytebuffer.putInt(this.packMac);
        bytebuffer.putInt(this.sendTime);
        bytebuffer.putInt(this.recvTime);
        bytebuffer.putInt(this.respTime);
        bytebuffer.putShort(this.packLenH);
        bytebuffer.putShort(this.dataLenH);

        return bytebuffer;
    }

    public void setPackMark(short packMark) {
        this.packMark = packMark;
    }

    public void setPackVer(byte packVer) {
        this.packVer = packVer;
    }

    public void setPackFlag(byte packFlag) {
        this.packFlag = packFlag;
    }

    public void setPackLen(short packLen) {
        this.packLen = packLen;
    }

    public void setDataLen(short dataLen) {
        this.dataLen = dataLen;
    }

    public void setPackNum(int packNum) {
        this.packNum = packNum;
    }

    public void setPackMac(int packMac) {
        this.packMac = packMac;
    }

    public void setSendTime(int sendTime) {
        this.sendTime = sendTime;
    }

    public void setRecvTime(int recvTime) {
        this.recvTime = recvTime;
    }

    public void setRespTime(int respTime) {
        this.respTime = respTime;
    }

    public void setDataLenH(short dataLenH) {
        this.dataLenH = dataLenH;
    }

    public void setPackLenH(short packLenH) {
        this.packLenH = packLenH;
    }

    /**
     * Each private reader repeats this guard and, on failure, returns the cached field unchanged.
     * getShort is signed, so a mark of 0xFFFF reads back as -1 and needs & 0xFFFF to give an
     * unsigned value.
     */
    private short getPackMark(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.packMark = bytebuffer.getShort(0x00);
        }
        return this.packMark;
    }

    private byte getPackVer(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.packVer = bytebuffer.get(0x02);
        }
        return this.packVer;
    }

    private byte getPackFlag(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.packFlag = bytebuffer.get(0x03);
        }
        return this.packFlag;
    }

    private short getPackPackLen(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.packLen = bytebuffer.getShort(0x04);
        }
        return this.packLen;
    }

    private short getDataLen(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.dataLen = bytebuffer.getShort(0x06);
        }
        return this.dataLen;
    }

    private int getPackNum(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.packNum = bytebuffer.getInt(0x08);
        }
        return this.packNum;
    }

    private int getPackMac(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.packMac = bytebuffer.getInt(0x0c);
        }
        return this.packMac;
    }

    private int getSendTime(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.sendTime = bytebuffer.getInt(0x10);
        }
        return this.sendTime;
    }

    private int getRecvTime(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.recvTime = bytebuffer.getInt(0x14);
        }
        return this.recvTime;
    }

    private int getRespTime(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.respTime = bytebuffer.getInt(0x18);
        }
        return this.respTime;
    }

    /**
     * Declared int but widens the signed short stored at offset 0x1c, so the bytes FF FE read back
     * as -2.
     */
    private int getPackLenH(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.packLenH = bytebuffer.getShort(0x1c);
        }
        return this.packLenH;
    }

    private int getDataLenH(ByteBuffer bytebuffer) {
        if (bytebuffer != null && bytebuffer.limit() >= PackHeader.size) {
            this.dataLenH = bytebuffer.getShort(0x1e);
        }
        return this.dataLenH;
    }

    /**
     * The public getters only return cached fields and never re-read a buffer. After setters they
     * reflect the set values; after the byte constructor, the decoded ones.
     */
    public short getPackMark() {
        return packMark;
    }

    public byte getPackVer() {
        return packVer;
    }

    public byte getPackFlag() {
        return packFlag;
    }

    public short getPackPackLen() {
        return packLen;
    }

    public short getDataLen() {
        return dataLen;
    }

    public int getPackNum() {
        return packNum;
    }

    public int getPackMac() {
        return packMac;
    }

    public int getSendTime() {
        return sendTime;
    }

    public int getRecvTime() {
        return recvTime;
    }

    public int getRespTime() {
        return respTime;
    }

    public short getPackLenH() {
        return packLenH;
    }

    public short getDataLenH() {
        return dataLenH;
    }

    /**
     * Round-trip check: packMac 0x04BD is written at offset 12 and read back, printing "4bd".
     * packVer was never set, so the second line prints 0.
     */
    public static void main(String[] args) {
        PackHeader ph = new PackHeader();
        ph.setPackMac(0x04BD);
        ByteBuffer bytebuffer = ph.toByteBuffer();
        System.out.println(Integer.toHexString(ph.getPackMac(bytebuffer)));
        System.out.println(ph.getPackVer(bytebuffer));

    }

}
