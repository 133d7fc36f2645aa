/*
 * Each native entry point trims its input arrays to the given lengths and passes them, with a
 * command number, to SigningServerStandIn.local. The answer array holds an error code first and,
 * where there is output, result bytes next. Open and close call the device directly; the other
 * device commands first check that the handle is open, and handles come from a counter starting at
 * 1. Output is copied only if it fits both the buffer and outLength[0], so callers must put the
 * capacity there on entry. GetCertInfo gives 7 for an unknown item number and 8 when the
 * certificate cannot be parsed.
 */
package standin;

import isc.authclt.AuthClient;
import isc.authclt.CryptError;
import isc.services.impl.IscServiceImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

/**
 * The Java side of the native stand-in for the local device driver IscJcryptApi
 * (stubs/native/IscJcryptApi.c): each native of isc.crypt.IscJcrypt that does device work lands
 * here with its own arguments and is answered by the in-process device of SigningServerStandIn,
 * so that both stand-ins sign, verify and answer alike. Results go into the caller's buffers; one
 * longer than the buffer is refused with error 10 and nothing is written. A device native called
 * with a handle that is not open (never opened, or closed) is refused with error 7.
 */
final class NativeDriver {
    private static final int ERR_HANDLE = 7, ERR_BUFFER = 10, ERR_FILE = 13, ERR_HASH_ALG = 57, ERR_ALG = 58;
    private static final AtomicInteger HANDLES = new AtomicInteger(1);
    private static final Set<Integer> OPEN = ConcurrentHashMap.newKeySet();

    private NativeDriver() {
    }

    static int Crypt_OpenDevice(int[] phProv, byte[] container, String provider, int version, int flags) {
        int err = code(SigningServerStandIn.local(33, container, provider.getBytes(StandardCharsets.UTF_8), version, flags));
        if (err == 0) {
            phProv[0] = HANDLES.getAndIncrement();
            OPEN.add(phProv[0]);
        }
        return err;
    }

    static int Crypt_Login(int hProv, String pin) {
        return code(local(hProv, 61, pin.getBytes(StandardCharsets.UTF_8)));
    }

    static int Crypt_CloseDevice(int hProv) {
        return OPEN.remove(hProv) ? code(SigningServerStandIn.local(34, new byte[0])) : ERR_HANDLE;
    }

    /** The message as UTF-8 bytes, cut at a character boundary to fit; its length in bytes. */
    static int Crypt_GetErrorMsg(int errCode, byte[] msg, int length) {
        String text = CryptError.Crypt_GetErrorMsg(errCode);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int end = text.length(); bytes.length > Math.min(length, msg.length); end--) {
            bytes = text.substring(0, end).getBytes(StandardCharsets.UTF_8);
        }
        System.arraycopy(bytes, 0, msg, 0, bytes.length);
        return bytes.length;
    }

    static int Crypt_AlgNameToAlgId(String name, int[] algId) {
        int id = new AuthClient().Crypt_AlgNameToAlgId(name);
        if (id == ERR_ALG) {
            return ERR_ALG;
        }
        algId[0] = id;
        return 0;
    }

    static int Crypt_SignAlgIdToHashAlgId(int signAlgId, int[] hashAlgId) {
        int id = new AuthClient().Crypt_SignAlgIdToHashAlgId(signAlgId);
        if (id == ERR_HASH_ALG) {
            return ERR_HASH_ALG;
        }
        hashAlgId[0] = id;
        return 0;
    }

    /** The hash algorithm named inside a signature. */
    static int Crypt_GetHashAlgId(byte[] sign, int length, int[] hashAlgId) {
        int id = new IscServiceImpl().getHashAlgId(Arrays.copyOf(sign, length));
        if (id == 0) {
            return ERR_HASH_ALG;
        }
        hashAlgId[0] = id;
        return 0;
    }

    static int Crypt_Hash(int hProv, byte[] data, int length, int hashAlgId, byte[] out, int[] outLength) {
        return answer(local(hProv, 40, Arrays.copyOf(data, length), hashAlgId, out.length), out, outLength);
    }

    static int Crypt_HashFile(int hProv, String fileName, int hashAlgId, byte[] out, int[] outLength) {
        byte[] content;
        try {
            content = Files.readAllBytes(Paths.get(fileName));
        } catch (NoSuchFileException e) {
            return ERR_FILE;
        } catch (Exception e) {
            return 20;
        }
        return answer(local(hProv, 40, content, hashAlgId, out.length), out, outLength);
    }

    static int Crypt_ReadCert(int hProv, int certNo, byte[] out, int[] outLength) {
        return answer(local(hProv, 36, certNo, out.length), out, outLength);
    }

    static int Crypt_Sign(int hProv, byte[] data, int length, int signAlgId, int keySpec, byte[] out, int[] outLength) {
        return answer(local(hProv, 48, Arrays.copyOf(data, length), signAlgId, keySpec, out.length), out, outLength);
    }

    static int Crypt_SignHash(int hProv, byte[] hash, int length, int signAlgId, int keySpec, byte[] out, int[] outLength) {
        return answer(local(hProv, 49, Arrays.copyOf(hash, length), signAlgId, keySpec, out.length), out, outLength);
    }

    static int Crypt_SignData(int hProv, byte[] data, int length, int signAlgId, byte[] signTime, int flags, byte[] out, int[] outLength) {
        return answer(local(hProv, 66, Arrays.copyOf(data, length), signAlgId, signTime, flags, out.length), out, outLength);
    }

    static int Crypt_VerifySign(int hProv, byte[] data, int length, int signAlgId, int keySpec, byte[] sign, int signLength, byte[] key, int keyLength) {
        return code(local(hProv, 50, Arrays.copyOf(data, length), signAlgId, keySpec, Arrays.copyOf(sign, signLength), Arrays.copyOf(key, keyLength)));
    }

    static int Crypt_VerifySignedData(int hProv, byte[] signed, int signedLength, int flags, byte[] data, int length, byte[] cert, int certLength) {
        return code(local(hProv, 67, Arrays.copyOf(signed, signedLength), flags, Arrays.copyOf(data, length), Arrays.copyOf(cert, certLength), 0));
    }

    static int Crypt_EnvelopData(int hProv, byte[] data, int length, int encAlgId, byte[] recipient, int recipientLength, int signAlgId,
                                 byte[] signTime, int flags, byte[] out, int[] outLength) {
        return answer(local(hProv, 68, Arrays.copyOf(data, length), encAlgId, Arrays.copyOf(recipient, recipientLength), signAlgId,
                signTime, flags, out.length), out, outLength);
    }

    static int Crypt_VerifyEnvelopedData(int hProv, byte[] enveloped, int length, byte[] encAlgId, int flags, byte[] cert, int certLength, byte[] out, int[] outLength) {
        return answer(local(hProv, 69, Arrays.copyOf(enveloped, length), new byte[0], Arrays.copyOf(cert, certLength), out.length), out, outLength);
    }

    /**
     * The server random goes out as the socket SDK hands it on (isc.authclt.AuthClient): slot,
     * host, 'V', '1', then the device's bytes 4 to 15 inverted; the device expects it back so.
     */
    static int Crypt_ServerHello(int hProv, byte[] clientHello, int length, byte[] out, int[] outLength, byte[] serverRandom, int[] randomLength) {
        Object[] answer = local(hProv, 73, Arrays.copyOf(clientHello, length), out.length, 16);
        int err = answer(answer, out, outLength);
        if (err != 0) {
            return err;
        }
        byte[] random = ((byte[]) answer[2]).clone();
        random[0] = 1;
        random[1] = 0;
        random[2] = 'V';
        random[3] = '1';
        for (int i = 4; i < random.length; i++) {
            random[i] ^= (byte) 0xFF;
        }
        return put(random, serverRandom, randomLength);
    }

    static int Crypt_ServerAuth(int hProv, byte[] clientAuth, int length, byte[] serverRandom, int randomLength, byte[] out, int[] outLength,
                                byte[] sessionKey, int[] keyLength) {
        Object[] answer = local(hProv, 75, Arrays.copyOf(clientAuth, length), Arrays.copyOf(serverRandom, randomLength), out.length, 16);
        int err = answer(answer, out, outLength);
        return err != 0 ? err : put((byte[]) answer[2], sessionKey, keyLength);
    }

    /**
     * Certificate items: 1 serial number (hex), 2 issuer, 3 subject, 4 version, 5 valid from,
     * 6 valid to, 7 signature algorithm, 8 public key length in bits.
     */
    static int GetCertInfo(int certLength, byte[] cert, int certInfoNo, int[] infoLength, byte[] info) {
        String item;
        try {
            X509Certificate c = new JcaX509CertificateConverter().setProvider(SigningServerStandIn.BC).getCertificate(new X509CertificateHolder(Arrays.copyOf(cert, certLength)));
            SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            switch (certInfoNo) {
                case 1:
                    item = c.getSerialNumber().toString(16);
                    item = item.length() % 2 == 0 ? item : "0" + item;
                    break;
                case 2:
                    item = c.getIssuerX500Principal().getName();
                    break;
                case 3:
                    item = c.getSubjectX500Principal().getName();
                    break;
                case 4:
                    item = "V" + c.getVersion();
                    break;
                case 5:
                    item = time.format(c.getNotBefore());
                    break;
                case 6:
                    item = time.format(c.getNotAfter());
                    break;
                case 7:
                    item = c.getSigAlgName();
                    break;
                case 8:
                    item = String.valueOf(c.getPublicKey() instanceof RSAPublicKey ? ((RSAPublicKey) c.getPublicKey()).getModulus().bitLength() : 256);
                    break;
                default:
                    return 7;
            }
        } catch (Exception e) {
            return 8;
        }
        return put(item.getBytes(StandardCharsets.UTF_8), info, infoLength);
    }

    /** One command on the in-process device through an open handle. */
    private static Object[] local(int hProv, int cmd, Object... in) {
        return OPEN.contains(hProv) ? SigningServerStandIn.local(cmd, in) : new Object[]{ERR_HANDLE};
    }

    private static int code(Object[] answer) {
        return (Integer) answer[0];
    }

    /** The first answer template into the caller's buffer. */
    private static int answer(Object[] answer, byte[] out, int[] outLength) {
        return code(answer) != 0 ? code(answer) : put((byte[]) answer[1], out, outLength);
    }

    private static int put(byte[] value, byte[] out, int[] outLength) {
        if (value.length > outLength[0] || value.length > out.length) {
            return ERR_BUFFER;
        }
        System.arraycopy(value, 0, out, 0, value.length);
        outLength[0] = value.length;
        return 0;
    }
}
