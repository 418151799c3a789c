/*
 * Robolectric unit tests of document-data helpers. They cover encrypted data providers, custom
 * fields with their encoded forms and serialisation, line-segment intersection, and the validity
 * rules of serial-number verification. Each test builds its inputs inline and checks only the
 * asserted outcomes.
 */
package com.evtania.app;

import android.app.Application;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.evtania.app.pdfkit.graphics.Line;
import com.evtania.app.pdfkit.graphics.LineSegment;
import com.evtania.app.support.CustomFieldKeyPair;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.Params;
import com.evtania.app.support.appcompat.DocumentDataProvider;
import com.evtania.app.support.internal.license.vm.LicenseVerificationResult;
import com.evtania.app.vm.ActivationType;
import com.evtania.app.vm.LicenseSource;
import com.evtania.app.vm.LicenseStatus;
import com.evtania.app.vm.LicenseType;
import com.evtania.app.vm.ProductType;
import com.evtania.app.vm.SerialNumberVerification;
import com.evtania.office.examples.provider.CryptoUtils;
import com.evtania.office.examples.provider.MyEncryptedServerFileProvider;
import com.evtania.office.examples.provider.MyEncryptedServerFileStreamProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentDataTest {

    @Test
    public void encryptedFileProvidersDecryptWhatCryptoUtilsEncrypts() throws Exception {
        byte[] document = "机密文档内容 confidential".getBytes(StandardCharsets.UTF_8);
        // The file provider is expected to decode ciphertext made here, so both must use the same
        // key and scheme.
        byte[] encrypted = new CryptoUtils("YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8)).encrypt(document);
        // Guards against an encrypt that returns its input unchanged, which would make the decode
        // checks pass trivially.
        assertFalse(java.util.Arrays.equals(document, encrypted));
        DocumentDataProvider file = new MyEncryptedServerFileProvider();
        DocumentDataProvider stream = new MyEncryptedServerFileStreamProvider();
        assertArrayEquals(document, file.decode(encrypted));
        // The stream provider is checked only as a round trip of its own encode and decode.
        assertArrayEquals(document, stream.decode(stream.encode(document)));
        // Each provider must accept its own encrypted data type and reject another, for download
        // and upload callbacks respectively; the other arguments are null.
        assertTrue(file.isAssignableFor("u", null, null, Params.DataType.ENCRYPTED_FILE, DocumentDataProvider.CallbackType.DOWNLOAD));
        assertFalse(file.isAssignableFor("u", null, null, Params.DataType.FILE, DocumentDataProvider.CallbackType.DOWNLOAD));
        assertTrue(stream.isAssignableFor("u", null, null, Params.DataType.ENCRYPTED_STREAM, DocumentDataProvider.CallbackType.UPLOAD));
        assertFalse(stream.isAssignableFor("u", null, null, Params.DataType.ENCRYPTED_FILE, DocumentDataProvider.CallbackType.UPLOAD));
    }

    @Test
    public void customFieldsKeepMergeAndCarryTheirKeyPairs() throws Exception {
        CustomFields fields = CustomFields.empty();
        fields.add(new CustomFieldKeyPair("opinion", "同意 无误", "意见"));
        // The data string starts with a type entry, then the field value URL-encoded as UTF-8 with
        // the space written as '+'.
        assertEquals("type=office-sdk&opinion=%E5%90%8C%E6%84%8F+%E6%97%A0%E8%AF%AF", fields.toDataString());
        // The info string carries the third constructor argument, the description, and the type
        // entry has an empty one.
        assertEquals("type=&opinion=%E6%84%8F%E8%A7%81", fields.toDataInfo());

        CustomFields update = new CustomFields();
        update.add(new CustomFieldKeyPair("type", "docflow"));
        // Merging a type field leaves opinion as the first listed field and changes the type query
        // parameter to docflow.
        fields.merge(update);
        assertEquals("opinion", fields.getFieldsList().get(0).getKey());
        assertEquals("docflow", fields.toQueryParams().get("type"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fields.write(new DataOutputStream(bytes));
        CustomFields read = CustomFields.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(fields.toDataString(), read.toDataString());
        assertEquals(fields.toDataInfo(), read.toDataInfo());

        Map<String, String> descriptions = new HashMap<>();
        descriptions.put("docId", "文档");
        CustomFields fromQuery = new CustomFields();
        // Without a descriptions map no query parameter is taken, so docId is ignored. With one,
        // docId is added and its info is its description.
        fromQuery.fromQueryParams(java.util.Collections.singletonMap("docId", "42"), null);
        assertEquals(0, fromQuery.size());
        fromQuery.fromQueryParams(java.util.Collections.singletonMap("docId", "42"), descriptions);
        assertEquals("docId=%E6%96%87%E6%A1%A3", fromQuery.toDataInfo());
    }

    @Test
    public void linesAndSegmentsComputeTheirCrossings() {
        LineSegment horizontal = new LineSegment(0, 0, 10, 0);
        PointF crossing = horizontal.intersectionOf(new LineSegment(5, -5, 5, 5));
        assertEquals(5f, crossing.x, 0.001f);
        assertEquals(0f, crossing.y, 0.001f);
        // There is no crossing for a parallel segment, for one beyond the end at x 20, or for a
        // vertical one that stops above y 0, in either call order.
        assertNull(horizontal.intersectionOf(new LineSegment(0, 1, 10, 1)));
        assertNull(horizontal.intersectionOf(new LineSegment(20, -5, 20, 5)));
        assertNull(horizontal.intersectionOf(new LineSegment(5, 5, 5, 10))); // a vertical segment above it
        assertNull(new LineSegment(5, 5, 5, 10).intersectionOf(horizontal));

        LineSegment open = new LineSegment(0, 0);
        open.moveTo(new PointF(10, 10));
        Line<String> stroke = new Line<>("a");
        // addSegment returns the line for chaining, and a null segment is not added.
        stroke.addSegment(open).addSegment(null);
        // Changing the original's stop point afterwards does not change the stored segment, whose
        // x stays 10, so the line keeps its own copy.
        open.getStopPoint().set(100, 100);
        assertEquals(1, stroke.size());
        assertEquals(10f, stroke.getSegments().get(0).getStopPoint().x, 0.001f);
        Line<String> other = new Line<>("b");
        // An empty line intersects nothing. The added diagonal from (0, 10) to (10, 0) crosses the
        // stroke from (0, 0) to (10, 10) at (5, 5).
        assertFalse(stroke.intersect(other));
        other.addSegment(new LineSegment(0, 10, 10, 0));
        assertTrue(stroke.intersect(other));
        stroke.clear();
        assertEquals(0, stroke.size());
    }

    @Test
    public void serialNumberVerificationIsValidOnlyByItsRules() {
        Date later = new Date(System.currentTimeMillis() + 86400000L);
        // OK, CREATED and IGNORED count as valid, and LOW_VALUE only with the fixed value 1 here,
        // not 0. ERROR, a null result, a blank serial and ignored() with a null serial do not.
        assertTrue(verification("SN-1", LicenseVerificationResult.OK, 0).valid());
        assertTrue(verification("SN-1", LicenseVerificationResult.CREATED, 0).valid());
        assertTrue(verification("SN-1", LicenseVerificationResult.LOW_VALUE, 1).valid());
        assertFalse(verification("SN-1", LicenseVerificationResult.LOW_VALUE, 0).valid());
        assertFalse(verification("SN-1", LicenseVerificationResult.ERROR, 5).valid());
        assertFalse(verification("SN-1", null, 5).valid());
        assertFalse(verification(" ", LicenseVerificationResult.OK, 0).valid());
        assertFalse(SerialNumberVerification.error("SN-1", LicenseVerificationResult.ERROR).valid());
        assertTrue(verification("SN-1", LicenseVerificationResult.IGNORED, 0).valid());
        assertFalse(SerialNumberVerification.ignored(null, later).valid());
    }

    /**
     * Fills every other constructor argument with fixed values, so each case varies only the
     * serial, the result and the fixed value.
     */
    private static SerialNumberVerification verification(String serial, LicenseVerificationResult result, int fixedValue) {
        return new SerialNumberVerification(serial, "示例科技", "OFFICE", new Date(), result, 0, fixedValue, null,
                LicenseStatus.AVAILABLE, null, LicenseSource.MOBILE_DEVICE, ActivationType.ONLINE, "P-1", ProductType.SDK_BUNDLE);
    }
}
