/*
 * Serves the device protocol over TCP: an acceptor thread starts a daemon worker for every
 * accepted socket, and that worker reads a frame through CryptPro, decodes its templates, lets
 * answer dispatch on the command byte, and writes back either the encoded templates or an error
 * reply, until a read or write fails. A DeviceError becomes its own code, and any other exception
 * becomes the parameter error, without closing the connection. Session keys and the issued server
 * randoms are held on the instance and shared by all connections. The client random lives on one
 * Connection, so client auth must follow client hello on that same connection and can be used once
 * for each hello. Server auth removes the random it checks, so each server hello can be
 * authenticated only once. The local method answers on a lazily built device that has no port,
 * putting 0 in front of the answer, or giving only the error code.
 */
package standin;

import isc.authclt.CryptPro;
import isc.authclt.RecvData;
import isc.vo.abstracts.SocketDataAbstract;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A plain stand-in for the signing and authentication server (a crypto device reached over TCP),
 * for the tests and the example: not the device, only enough of it for the library's code to run.
 * It speaks the framing that isc.authclt.CryptPro writes and reads (the 32-byte "PK" header with
 * its MAC, the 4-byte command head, templates of types 4, 5 and 6, the error answer with head flags
 * 0xFF) and answers each command from its input with one RSA key pair and a self-signed
 * certificate made at start: signatures, CMS SignedData and EnvelopedData, digests, symmetric
 * ciphers (SM4, DES3), random bytes, and the client and server hello and auth exchange. Any device
 * password is accepted. Run: java standin.SigningServerStandIn [port] [address] (default 7001 on
 * 127.0.0.1).
 */
public class SigningServerStandIn implements Closeable {
    /** Error codes it answers with (read by isc.authclt.CryptError). */
    private static final int ERR_PARAM = 7, ERR_UNSUPPORTED = 11, ERR_HASH_ALG = 57, ERR_ALG = 58, ERR_VERIFY = 81;
    private static final int HASHED_DATA = 0x10, INCLUDE_DATA = 0x01, EXCLUDE_SIGN = 0x04;

    /** The BouncyCastle provider, registered for all the stand-ins' cryptography. */
    static final Provider BC = new BouncyCastleProvider();

    static {
        Security.addProvider(BC);
    }

    private static SigningServerStandIn localDevice;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keys;
    private final X509Certificate certificate;
    private ServerSocket server;
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
    private final Set<String> issuedRandoms = Collections.synchronizedSet(new HashSet<String>());
    private final Map<Integer, byte[]> sessionKeys = new ConcurrentHashMap<Integer, byte[]>();
    private final AtomicInteger nextKey = new AtomicInteger(1);

    public SigningServerStandIn(String address, int port) throws Exception {
        this();
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread acceptor = new Thread(this::accept, "signing-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A device without a port, for the native stand-in (NativeDriver). */
    private SigningServerStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Signing Server Stand-in,O=Test,C=CN");
        long now = System.currentTimeMillis();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                new BigInteger(63, random), new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * One command on the in-process device that the native stand-in uses: {0, answer templates..}
     * or {error code}.
     */
    static synchronized Object[] local(int cmd, Object... in) {
        try {
            if (localDevice == null) {
                localDevice = new SigningServerStandIn();
            }
            List<Object> out = new ArrayList<Object>(localDevice.answer(null, cmd, Arrays.asList(in)));
            out.add(0, 0);
            return out.toArray();
        } catch (DeviceError e) {
            return new Object[]{e.code};
        } catch (Exception e) {
            return new Object[]{ERR_PARAM};
        }
    }

    public static void main(String[] args) throws Exception {
        SigningServerStandIn standIn = new SigningServerStandIn(args.length > 1 ? args[1] : "127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        System.out.println("signing server stand-in on port " + standIn.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Its own certificate, the one it signs with and reads out. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                connections.add(socket);
                Thread worker = new Thread(() -> serve(socket), "signing-server-stand-in-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: requests are answered in turn until the peer goes away. */
    private void serve(Socket socket) {
        CryptPro framing = new CryptPro();
        Connection peer = new Connection(socket);
        try {
            while (true) {
                RecvData request = new RecvData();
                if (framing.recvDataMac(peer, request, null) != 0) {
                    return;
                }
                byte[] body = Arrays.copyOf(request.getRecvData(), request.getRecvLen());
                int cmd = body[0] & 0xFF;
                byte[] reply;
                try {
                    List<Object> in = readTemplates(body, 4);
                    reply = encode(framing, cmd, answer(peer, cmd, in));
                } catch (DeviceError e) {
                    reply = errorReply(cmd, e.code);
                } catch (Exception e) {
                    reply = errorReply(cmd, ERR_PARAM);
                }
                if (framing.sendDataMac(peer, reply, reply.length, request.getPackNo(), null, 0) != 0) {
                    return;
                }
            }
        } catch (Exception e) {
            // the connection ends
        } finally {
            connections.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The answer templates of one command: Integer for type 4, byte[] for type 5. */
    private List<Object> answer(Connection peer, int cmd, List<Object> in) throws Exception {
        switch (cmd) {
            case 8:   // test
            case 33:  // open device
            case 61:  // login: any password is accepted
            case 34:  // logout
                return templates();
            case 36: { // read certificate 1 or 2
                int number = (Integer) in.get(0);
                if (number != 1 && number != 2) {
                    throw new DeviceError(ERR_PARAM);
                }
                return templates(certificate.getEncoded());
            }
            case 37: { // random
                byte[] bytes = new byte[(Integer) in.get(0)];
                random.nextBytes(bytes);
                return templates(bytes);
            }
            case 38:  // public key
                return templates(keys.getPublic().getEncoded());
            case 40:  // hash
                return templates(digest(hashName((Integer) in.get(1)), bytes(in.get(0))));
            case 48:  // sign data: hashed here by the algorithm's hash
                return templates(signDigest((Integer) in.get(1), digest(hashName(signHashId((Integer) in.get(1))), bytes(in.get(0)))));
            case 49:  // sign a hash
                return templates(signDigest((Integer) in.get(1), bytes(in.get(0))));
            case 50:  // verify a signature
                verifySignature(bytes(in.get(0)), (Integer) in.get(1), (Integer) in.get(2), bytes(in.get(3)), bytes(in.get(4)));
                return templates();
            case 53:
            case 55:  // encrypt, decrypt with the key given
                return templates(cipher(cmd == 53, (Integer) in.get(1), bytes(in.get(3)), bytes(in.get(0))));
            case 54:
            case 56: { // encrypt, decrypt with a session key
                return templates(cipher(cmd == 54, (Integer) in.get(2), sessionKey((Integer) in.get(0)), bytes(in.get(1))));
            }
            case 57: { // new session key
                int alg = (Integer) in.get(0);
                byte[] key = new byte[keyLength(alg)];
                random.nextBytes(key);
                int handle = nextKey.getAndIncrement();
                sessionKeys.put(handle, key);
                return templates(handle);
            }
            case 60:  // destroy a session key
                sessionKey((Integer) in.get(0));
                sessionKeys.remove((Integer) in.get(0));
                return templates();
            case 64: { // digested data
                String hash = hashName((Integer) in.get(1));
                return templates(new DigestInfo(new AlgorithmIdentifier(hashOid(hash), DERNull.INSTANCE), digest(hash, bytes(in.get(0)))).getEncoded());
            }
            case 65: { // verify digested data
                DigestInfo info = DigestInfo.getInstance(bytes(in.get(0)));
                String hash = hashNameOf(info.getAlgorithmId().getAlgorithm());
                if (!MessageDigest.isEqual(info.getDigest(), digest(hash, bytes(in.get(1))))) {
                    throw new DeviceError(ERR_VERIFY);
                }
                return templates();
            }
            case 66:  // CMS SignedData
                return templates(signedData(bytes(in.get(0)), (Integer) in.get(1), bytes(in.get(2)), (Integer) in.get(3)));
            case 67:  // verify CMS SignedData: answers the signer's certificate
                return templates(verifySignedData(bytes(in.get(0)), (Integer) in.get(1), bytes(in.get(2)), bytes(in.get(3))));
            case 68:  // CMS EnvelopedData
                return templates(envelope(bytes(in.get(0)), (Integer) in.get(1), bytes(in.get(2)), (Integer) in.get(3), bytes(in.get(4)), (Integer) in.get(5)));
            case 69:  // open an envelope: answers the data
                return templates(openEnvelope(bytes(in.get(0)), bytes(in.get(2))));
            case 72:  // client hello
                return templates(clientHello(peer));
            case 73:  // server hello
                return serverHello(bytes(in.get(0)));
            case 74:  // client auth, on the client hello's connection
                return templates(clientAuth(peer, bytes(in.get(0))));
            case 75:  // server auth
                return serverAuth(bytes(in.get(0)), bytes(in.get(1)));
            case 76: { // the public key of a certificate named by issuer and serial number
                X509CertificateHolder own = new X509CertificateHolder(certificate.getEncoded());
                if (!Arrays.equals(own.getIssuer().getEncoded(), bytes(in.get(0))) || !own.getSerialNumber().equals(new BigInteger(1, bytes(in.get(1))))) {
                    throw new DeviceError(ERR_VERIFY);
                }
                return templates(keys.getPublic().getEncoded());
            }
            case 79:  // certificate status: 0 valid, 1 out of its validity, 2 not issued here; the flags come as an int
                if (!(in.get(1) instanceof Integer)) {
                    throw new DeviceError(ERR_PARAM);
                }
                return templates(certificateStatus(bytes(in.get(0))));
            case 116: // verify a certificate against its issuer, this server's certificate
                if (certificateStatus(bytes(in.get(0))) != 0) {
                    throw new DeviceError(ERR_VERIFY);
                }
                return templates();
            default:
                throw new DeviceError(ERR_UNSUPPORTED);
        }
    }

    // ---- signatures -------------------------------------------------------------------------

    /** The hash id behind a signing algorithm id (RSA ones only: the key is RSA). */
    private static int signHashId(int signAlg) throws DeviceError {
        switch (signAlg) {
            case 5:
                return 0x210;
            case 6:
                return 0x220;
            case 64:
                return 0x250;
            case 0x21:
                return 0x21;
            default:
                throw new DeviceError(ERR_HASH_ALG);
        }
    }

    private static String hashName(int hashAlg) throws DeviceError {
        switch (hashAlg) {
            case 0x210:
                return "MD5";
            case 0x220:
                return "SHA-1";
            case 0x250:
                return "SHA-256";
            case 0x21:
                return "SM3";
            default:
                throw new DeviceError(ERR_HASH_ALG);
        }
    }

    private static ASN1ObjectIdentifier hashOid(String hash) {
        switch (hash) {
            case "MD5":
                return PKCSObjectIdentifiers.md5;
            case "SHA-1":
                return OIWObjectIdentifiers.idSHA1;
            case "SHA-256":
                return NISTObjectIdentifiers.id_sha256;
            default:
                return GMObjectIdentifiers.sm3;
        }
    }

    private static String hashNameOf(ASN1ObjectIdentifier oid) throws DeviceError {
        for (String hash : new String[]{"MD5", "SHA-1", "SHA-256", "SM3"}) {
            if (hashOid(hash).equals(oid)) {
                return hash;
            }
        }
        throw new DeviceError(ERR_HASH_ALG);
    }

    private static byte[] digest(String hash, byte[] data) throws Exception {
        return MessageDigest.getInstance(hash, "BC").digest(data);
    }

    /** PKCS#1 v1.5 signature over the DigestInfo of a hash. */
    private byte[] signDigest(int signAlg, byte[] hash) throws Exception {
        Signature signature = Signature.getInstance("NONEwithRSA", "BC");
        signature.initSign(keys.getPrivate());
        signature.update(digestInfo(signAlg, hash));
        return signature.sign();
    }

    private static byte[] digestInfo(int signAlg, byte[] hash) throws Exception {
        return new DigestInfo(new AlgorithmIdentifier(hashOid(hashName(signHashId(signAlg))), DERNull.INSTANCE), hash).getEncoded();
    }

    /** Command 50: the key is a certificate or a public key; flag 0x10 marks data that is a hash. */
    private void verifySignature(byte[] data, int signAlg, int flags, byte[] sign, byte[] keyInfo) throws Exception {
        byte[] hash = (flags & HASHED_DATA) != 0 ? data : digest(hashName(signHashId(signAlg)), data);
        Signature signature = Signature.getInstance("NONEwithRSA", "BC");
        signature.initVerify(publicKey(keyInfo));
        signature.update(digestInfo(signAlg, hash));
        boolean valid;
        try {
            valid = signature.verify(sign);
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            throw new DeviceError(ERR_VERIFY);
        }
    }

    private static PublicKey publicKey(byte[] keyInfo) throws Exception {
        try {
            return new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(keyInfo)).getPublicKey();
        } catch (Exception notACertificate) {
            return java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(keyInfo));
        }
    }

    /**
     * Command 66: flag 0x10 marks data that is already a hash, flag 0x01 carries the data inside.
     * The signing time is the one given, else the clock.
     */
    private byte[] signedData(byte[] data, int signAlg, byte[] signTime, int flags) throws Exception {
        boolean hashed = (flags & HASHED_DATA) != 0;
        if (hashed && (flags & INCLUDE_DATA) != 0) {
            throw new DeviceError(ERR_UNSUPPORTED);
        }
        String hash = hashName(signHashId(signAlg));
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
        if (hashed) {
            digests = fixedDigest(data);
        }
        JcaSignerInfoGeneratorBuilder signer = new JcaSignerInfoGeneratorBuilder(digests);
        Date time = signingTime(signTime);
        if (time != null) {
            signer.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
                    new AttributeTable(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(time))))));
        }
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(signer
                .build(new JcaContentSignerBuilder(hash.replace("-", "") + "withRSA").setProvider("BC").build(keys.getPrivate()), certificate));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        return generator.generate(new CMSProcessableByteArray(hashed ? new byte[0] : data), !hashed && (flags & INCLUDE_DATA) != 0).getEncoded();
    }

    /**
     * A signing time as the library writes it (IscServiceImpl.timeStrToByte, the native
     * Time_StrToByte): year - 2000 (low, high), month, day, hour, minute, second in local time;
     * null when none is given (no bytes, or zero bytes: no month).
     */
    private static Date signingTime(byte[] time) {
        if (time.length < 7 || time[2] == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + ((time[0] & 0xFF) | (time[1] & 0xFF) << 8), time[2] - 1, time[3], time[4], time[5], time[6]);
        return calendar.getTime();
    }

    /** Digests that are the hash given, for signing data that arrives already hashed. */
    private static DigestCalculatorProvider fixedDigest(final byte[] hash) {
        return algorithm -> new DigestCalculator() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            @Override
            public java.io.OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            @Override
            public byte[] getDigest() {
                return hash.clone();
            }
        };
    }

    /** Command 67: data is the signed content, or its hash under flag 0x10, or absent when carried inside. */
    private byte[] verifySignedData(byte[] signed, int flags, byte[] data, byte[] signerCert) throws Exception {
        CMSSignedData parsed = new CMSSignedData(signed);
        SignerInformation signer = parsed.getSignerInfos().getSigners().iterator().next();
        if (data.length > 0 && (flags & HASHED_DATA) != 0) {
            Map<ASN1ObjectIdentifier, byte[]> hashes = new HashMap<ASN1ObjectIdentifier, byte[]>();
            hashes.put(signer.getDigestAlgorithmID().getAlgorithm(), data);
            parsed = new CMSSignedData(hashes, signed);
        } else if (data.length > 0) {
            parsed = new CMSSignedData(new CMSProcessableByteArray(data), signed);
        }
        signer = parsed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = signerCert.length > 0 ? new X509CertificateHolder(signerCert)
                : (X509CertificateHolder) parsed.getCertificates().getMatches(signer.getSID()).iterator().next();
        boolean valid;
        try {
            valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            throw new DeviceError(ERR_VERIFY);
        }
        return cert.getEncoded();
    }

    // ---- envelopes and ciphers ----------------------------------------------------------------

    /** Command 68: signed first with this server's key unless no signing algorithm is named. */
    private byte[] envelope(byte[] data, int encAlg, byte[] recipientCert, int signAlg, byte[] signTime, int flags) throws Exception {
        ASN1ObjectIdentifier cipher;
        if (encAlg == 0x133) {
            cipher = CMSAlgorithm.DES_EDE3_CBC;
        } else if (encAlg == 0x342) {
            cipher = CMSAlgorithm.IDEA_CBC;
        } else {
            throw new DeviceError(ERR_ALG);
        }
        CMSTypedData content = new CMSProcessableByteArray(data);
        if ((flags & EXCLUDE_SIGN) == 0) { // signed unless the flags leave the signature out
            content = new CMSProcessableByteArray(CMSObjectIdentifiers.signedData, signedData(data, signAlg, signTime, INCLUDE_DATA));
        }
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(recipientCert))).setProvider("BC"));
        return generator.generate(content, new JceCMSContentEncryptorBuilder(cipher).setProvider("BC").build()).getEncoded();
    }

    /** Command 69: only envelopes made for this server's certificate open here. */
    private byte[] openEnvelope(byte[] enveloped, byte[] signerCert) throws Exception {
        CMSEnvelopedData parsed = new CMSEnvelopedData(enveloped);
        RecipientInformation recipient = parsed.getRecipientInfos().get(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientId(certificate));
        if (recipient == null) {
            throw new DeviceError(ERR_VERIFY);
        }
        byte[] content = recipient.getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate()).setProvider("BC"));
        if (!CMSObjectIdentifiers.signedData.equals(EnvelopedData.getInstance(parsed.toASN1Structure().getContent()).getEncryptedContentInfo().getContentType())) {
            return content;
        }
        verifySignedData(content, 0, new byte[0], signerCert);
        return (byte[]) new CMSSignedData(content).getSignedContent().getContent();
    }

    private static int keyLength(int alg) throws DeviceError {
        if (alg == 0x401 || alg == 0x402) {
            return 16;
        }
        if (alg == 0x133) {
            return 24;
        }
        throw new DeviceError(ERR_ALG);
    }

    /** SM4 in ECB (0x401) or CBC (0x402), DES3 in CBC (0x133); PKCS#7 padding, a zero IV. */
    private static byte[] cipher(boolean encrypt, int alg, byte[] key, byte[] data) throws Exception {
        if (key.length != keyLength(alg)) {
            throw new DeviceError(ERR_PARAM);
        }
        BlockCipher engine = alg == 0x133 ? new DESedeEngine() : new SM4Engine();
        PaddedBufferedBlockCipher cipher;
        if (alg == 0x401) {
            cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
            cipher.init(encrypt, new KeyParameter(key));
        } else {
            cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[engine.getBlockSize()]));
        }
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        len += cipher.doFinal(out, len);
        return Arrays.copyOf(out, len);
    }

    private byte[] sessionKey(int handle) throws DeviceError {
        byte[] key = sessionKeys.get(handle);
        if (key == null) {
            throw new DeviceError(ERR_PARAM);
        }
        return key;
    }

    // ---- certificates -------------------------------------------------------------------------

    private int certificateStatus(byte[] cert) throws Exception {
        X509Certificate parsed = new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(cert));
        try {
            parsed.verify(certificate.getPublicKey());
        } catch (Exception notIssuedHere) {
            return 2;
        }
        try {
            parsed.checkValidity();
        } catch (Exception outOfValidity) {
            return 1;
        }
        return 0;
    }

    // ---- identity authentication --------------------------------------------------------------
    // client hello: client random (16) || client certificate
    // server hello: server random (16: 4 bytes the client side overwrites, then 12 random) || server certificate
    // client auth:  client random (16) || signature length (2) || signature over the 12 random bytes
    //               and the client random || client certificate
    // server auth:  "OK" .. byte 14 the length of the client's serial number, from byte 15 the number

    private byte[] clientHello(Connection peer) throws Exception {
        peer.clientRandom = new byte[16];
        random.nextBytes(peer.clientRandom);
        return concat(peer.clientRandom, certificate.getEncoded());
    }

    private List<Object> serverHello(byte[] clientHello) throws Exception {
        if (clientHello.length <= 16) {
            throw new DeviceError(ERR_PARAM);
        }
        new X509CertificateHolder(Arrays.copyOfRange(clientHello, 16, clientHello.length));
        byte[] serverRandom = new byte[16];
        random.nextBytes(serverRandom);
        Arrays.fill(serverRandom, 0, 4, (byte) 0);
        issuedRandoms.add(new BigInteger(1, Arrays.copyOfRange(serverRandom, 4, 16)).toString(16));
        return templates(concat(serverRandom, certificate.getEncoded()), serverRandom);
    }

    private byte[] clientAuth(Connection peer, byte[] serverHello) throws Exception {
        if (peer.clientRandom == null || serverHello.length < 16) {
            throw new DeviceError(ERR_PARAM);
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(Arrays.copyOfRange(serverHello, 4, 16));
        signature.update(peer.clientRandom);
        byte[] sign = signature.sign();
        byte[] length = {(byte) (sign.length >> 8), (byte) sign.length};
        byte[] auth = concat(concat(peer.clientRandom, length), concat(sign, certificate.getEncoded()));
        peer.clientRandom = null;
        return auth;
    }

    /** The server random arrives as the client side left it: bytes 4 to 15 inverted. */
    private List<Object> serverAuth(byte[] clientAuth, byte[] serverRandom) throws Exception {
        if (serverRandom.length != 16 || clientAuth.length < 18) {
            throw new DeviceError(ERR_PARAM);
        }
        byte[] issued = Arrays.copyOfRange(serverRandom, 4, 16);
        for (int i = 0; i < issued.length; i++) {
            issued[i] ^= (byte) 0xFF;
        }
        if (!issuedRandoms.remove(new BigInteger(1, issued).toString(16))) {
            throw new DeviceError(ERR_VERIFY);
        }
        int signLength = ((clientAuth[16] & 0xFF) << 8) | (clientAuth[17] & 0xFF);
        X509Certificate client = new JcaX509CertificateConverter().getCertificate(
                new X509CertificateHolder(Arrays.copyOfRange(clientAuth, 18 + signLength, clientAuth.length)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(client.getPublicKey());
        signature.update(issued);
        signature.update(clientAuth, 0, 16);
        if (!signature.verify(Arrays.copyOfRange(clientAuth, 18, 18 + signLength))) {
            throw new DeviceError(ERR_VERIFY);
        }
        byte[] serial = client.getSerialNumber().toByteArray();
        byte[] result = new byte[15 + serial.length];
        result[0] = 'O';
        result[1] = 'K';
        result[14] = (byte) serial.length;
        System.arraycopy(serial, 0, result, 15, serial.length);
        byte[] sessionKey = new byte[16];
        random.nextBytes(sessionKey);
        return templates(result, sessionKey);
    }

    // ---- framing --------------------------------------------------------------------------------

    private static byte[] bytes(Object template) {
        return template == null ? new byte[0] : (byte[]) template;
    }

    private static List<Object> templates(Object... values) {
        return Arrays.asList(values);
    }

    /** Reads the templates after the command head: type 4 as Integer, 5 as byte[], 6 as its capacity. */
    private static List<Object> readTemplates(byte[] body, int pos) throws DeviceError {
        List<Object> templates = new ArrayList<Object>();
        int count = body[pos++] & 0xFF;
        for (int i = 0; i < count; i++) {
            int type = body[pos++] & 0xFF;
            int length;
            if ((body[pos] & 0x80) == 0) {
                length = ((body[pos] & 0xFF) << 8) | (body[pos + 1] & 0xFF);
                pos += 2;
            } else {
                length = ByteBuffer.wrap(body, pos, 4).getInt() & 0x7FFFFFFF;
                pos += 4;
            }
            if (type == 4) {
                templates.add(ByteBuffer.wrap(body, pos, 4).getInt());
            } else if (type == 5) {
                templates.add(Arrays.copyOfRange(body, pos, pos + length));
            } else if (type == 6) {
                int flag = body[pos];
                templates.add((flag & 0x80) == 0 ? ((body[pos + 1] & 0xFF) << 8) | (body[pos + 2] & 0xFF) : ByteBuffer.wrap(body, pos + 1, 4).getInt());
            } else {
                throw new DeviceError(ERR_PARAM);
            }
            pos += length;
        }
        return templates;
    }

    /** The command head and the answer templates, written as CryptPro writes its requests. */
    private static byte[] encode(CryptPro framing, int cmd, List<Object> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(values.size());
        for (Object value : values) {
            byte[] data = value instanceof Integer ? ByteBuffer.allocate(4).putInt((Integer) value).array() : (byte[]) value;
            out.write(value instanceof Integer ? 4 : 5);
            int length = value instanceof Integer ? 4 : data.length;
            if (length < 0x7FFF) {
                out.write(length >> 8);
                out.write(length);
            } else {
                out.write(0x80 | (length >> 24));
                out.write(length >> 16);
                out.write(length >> 8);
                out.write(length);
            }
            out.write(data, 0, data.length);
        }
        byte[] templates = out.toByteArray();
        return concat(framing.encode_head(cmd, 0, templates.length), templates);
    }

    /** The error answer: head flags 0xFF, the code in the first four body bytes. */
    private static byte[] errorReply(int cmd, int code) {
        return new byte[]{(byte) cmd, (byte) 0xFF, 0, 8, 0, 0, 0, (byte) code, 0, 0, 0, 0};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static final class DeviceError extends Exception {
        private final int code;

        DeviceError(int code) {
            super("device error " + code);
            this.code = code;
        }
    }

    /** One client connection, seen through the library's own socket type so CryptPro can frame it. */
    private static final class Connection extends SocketDataAbstract {
        private byte[] clientRandom;

        Connection(Socket socket) {
            try {
                is = socket.getInputStream();
                os = socket.getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean isConnected() {
            return true;
        }
    }
}
