/*
 * Runs an OFD seal workflow against fixed local file paths. A static initializer loads two
 * certificates into a map keyed by subject name, prepares a key object, and reads the key,
 * certificate and seal bytes once into static fields. Stamping and verification each build a
 * SignerByServer from that shared state and pass it, with the document bytes, to a handler.
 * Signature deletion and watermarking only need the document. main stamps the fixed file, stores
 * the result at a second path, then verifies that stored copy.
 */
package test;

import cn.com.brivotia.netseal.common.entity.po.Key;
import cn.com.brivotia.netseal.common.entity.po.Seal;
import cn.com.brivotia.netseal.common.util.CertUtil;
import cn.com.brivotia.netseal.common.util.FileUtil;
import cn.com.brivotia.netseal.common.util.StringUtil;
import cn.com.brivotia.netseal.ofd.handler.DeleteSignHandler;
import cn.com.brivotia.netseal.ofd.handler.OfdStampHandler;
import cn.com.brivotia.netseal.ofd.handler.VerifyStampHandler;
import cn.com.brivotia.netseal.ofd.handler.WatermarkHandler;
import cn.com.brivotia.netseal.ofd.signer.SignerByServer;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class TestOfd {

    private static Key key;

    private static byte[] keyData;
    private static byte[] certData;
    private static byte[] sealData;

    /**
     * Keyed by subject DN name, so a later certificate with the same name replaces an earlier one.
     */
    private static Hashtable<String, X509Certificate> rootHt = new Hashtable<String, X509Certificate>();

    private static final String ofdFile = "F:/temp/ofd/2.ofd";

    static {
        X509Certificate root = CertUtil.parseCert(FileUtil.getFile("F:/temp/appSM2ID_SUBCA.cer")).getX509Cert();
        rootHt.put(root.getSubjectDN().getName(), root);

        root = CertUtil.parseCert(FileUtil.getFile("F:/temp/pdf/key/pfx/netseal.cer")).getX509Cert();
        rootHt.put(root.getSubjectDN().getName(), root);

        String sm2KeyPath = "F:/temp/pdf/key/sm2/netseal.pri";
        String sm2CertPath = "F:/temp/pdf/key/sm2/netseal.cer";
        key = new Key();
        key.setKeyPwd(StringUtil.base64Encode("<key-password>"));
        key.setKeyMode(".pri");
        key.setHsmId(0);

        Seal seal = new Seal();
        seal.setId(1L);
        seal.setName("testSeal");
        seal.setType(1);
        long time = System.currentTimeMillis();
        seal.setGenerateTime(time);
        seal.setNotBefor(time);
        // One day in milliseconds: 1000*60*60*24 = 86,400,000, which fits in int before it is
        // added to the long time.
        seal.setNotAfter(time + 1000 * 60 * 60 * 24);
        // These reads happen once, when the class initializes, before any static method runs, so
        // every method shares the same bytes.
        keyData = FileUtil.getFile(sm2KeyPath);
        certData = FileUtil.getFile(sm2CertPath);
        sealData = FileUtil.getFile("f:/temp/seal.asn1");
    }

    public static byte[] ofdStamp() throws Exception {
        OfdStampHandler handler = new OfdStampHandler();
        handler.setOfdData(FileUtil.getFile(ofdFile));
        // The signer takes the static key material and root map, with the same arguments that
        // ofdVerify passes.
        handler.setSigner(new SignerByServer(key, keyData, certData, sealData, rootHt, null, "1234567812345678".getBytes(), true, true));
        handler.setText("材料");
        return handler.handle();
    }

    /**
     * The parameter hides the static ofdFile field, so this method reads the given path rather
     * than the constant.
     */
    public static void ofdVerify(String ofdFile) throws Exception {
        VerifyStampHandler handler = new VerifyStampHandler();
        handler.setOfdData(FileUtil.getFile(ofdFile));
        handler.setSigner(new SignerByServer(key, keyData, certData, sealData, rootHt, null, "1234567812345678".getBytes(), true, true));
        handler.handle();
    }

    public static byte[] delSign() throws Exception {
        DeleteSignHandler handler = new DeleteSignHandler();
        handler.setOfdData(FileUtil.getFile(ofdFile));
        // The result is only returned; the file on disk is left unchanged.
        return handler.handle();
    }

    public static byte[] watermark(String watermark, float x, float y, int fontSize, int lineNum, int[] rgb, int rotation) throws Exception {
        WatermarkHandler handler = new WatermarkHandler();
        handler.setOfdData(FileUtil.getFile(ofdFile));
        handler.setWatermark(watermark);
        handler.setTtfFile("E:/eclipseprj/source2016/NetSeal_sample/conf/parseTTF.properties");
        handler.setXY(x, y);
        handler.setFontSize(fontSize);
        handler.setLineNum(lineNum);
        handler.setRgb(rgb);
        handler.setRotation(rotation);
        return handler.handle();
    }

    public static void main(String[] args) throws Exception {
        String s = "f:/temp/ofd/22.ofd";
        // The stamped bytes are written to disk first because ofdVerify reads its input from a
        // path, not from memory.
        FileUtil.storeFile(s, ofdStamp());
        ofdVerify(s);
    }
}
