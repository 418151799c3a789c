/*
 * Holds the outcome of checking one serial number together with the license details that came with
 * it, and carries it between Android components as a Parcelable. Instances come from the ignored
 * and error factories, from the full constructor, or from a Parcel through CREATOR, and setters
 * can change any field afterwards. valid() combines a check on three string fields with a fixed
 * set of accepted results. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order, with enums sent as ordinals and -1 standing for null.
 */
package com.evtania.app.vm;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtania.app.support.internal.license.vm.LicenseVerificationResult;
import com.evtania.app.utils.StringUtils;

import java.util.Date;

public class SerialNumberVerification implements Parcelable {

    private String serialNumber;
    private String corporation;
    private String product;
    private Date expiresIn;

    /**
     * These defaults matter only for the two factories: the full constructor and the Parcel
     * constructor overwrite every field. So an ignored() instance keeps licenseType UNKNOWN,
     * licenseSource MOBILE_DEVICE, activationType ONLINE and productType SDK_BUNDLE.
     */
    private LicenseVerificationResult result = LicenseVerificationResult.ERROR;
    private OverdueStrategy overdueStrategy = OverdueStrategy.EXPIRED;
    private LicenseStatus licenseStatus = LicenseStatus.UNKNOWN;
    private LicenseType licenseType = LicenseType.UNKNOWN;
    private LicenseSource licenseSource = LicenseSource.MOBILE_DEVICE;
    private ActivationType activationType = ActivationType.ONLINE;
    private ProductType productType = ProductType.SDK_BUNDLE;

    /**
     * valid() reads fixedValue when the result is LOW_VALUE, and the factories set both counters
     * to 1 or 0.
     */
    private int floatingValue;
    private int fixedValue;

    private String productName;
    private String productCode;

    /**
     * Used only by the factories, so every field they do not assign keeps its default above, and
     * productName and productCode stay null.
     */
    private SerialNumberVerification() {
    }

    /**
     * Builds an accepted result: IGNORED is one of the results valid() allows. The placeholder
     * corporation and product fill the strings that valid() passes to StringUtils.valid. The
     * overdue strategy is OMIT, the status is AVAILABLE, and both counters are 1.
     */
    public static SerialNumberVerification ignored(final String serialNumber, final Date expiresIn) {
        SerialNumberVerification instance = new SerialNumberVerification();
        instance.serialNumber = serialNumber;
        instance.corporation = "ANY";
        instance.product = "ANY";
        instance.expiresIn = expiresIn;
        instance.overdueStrategy = OverdueStrategy.OMIT;
        instance.result = LicenseVerificationResult.IGNORED;
        instance.licenseStatus = LicenseStatus.AVAILABLE;
        instance.floatingValue = 1;
        instance.fixedValue = 1;
        return instance;
    }

    /**
     * Sets expiresIn to the current time and stores the caller's result, so valid() depends only
     * on which result is passed. Because fixedValue is 0, passing LOW_VALUE here still makes
     * valid() return false.
     */
    public static SerialNumberVerification error(final String serialNumber, final LicenseVerificationResult error) {
        SerialNumberVerification instance = new SerialNumberVerification();
        instance.serialNumber = serialNumber;
        instance.corporation = "UNKNOWN";
        instance.product = "UNKNOWN";
        instance.expiresIn = new Date();
        instance.result = error;
        instance.floatingValue = 0;
        instance.fixedValue = 0;
        instance.overdueStrategy = OverdueStrategy.NOTIFY;
        instance.licenseStatus = LicenseStatus.UNKNOWN;
        return instance;
    }


    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCorporation() {
        return corporation;
    }

    public void setCorporation(String corporation) {
        this.corporation = corporation;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public Date getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Date expiresIn) {
        this.expiresIn = expiresIn;
    }

    public LicenseVerificationResult getResult() {
        return result;
    }

    public void setResult(LicenseVerificationResult result) {
        this.result = result;
    }

    public int getFloatingValue() {
        return floatingValue;
    }

    public void setFloatingValue(int floatingValue) {
        this.floatingValue = floatingValue;
    }

    public int getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(int fixedValue) {
        this.fixedValue = fixedValue;
    }

    public OverdueStrategy getOverdueStrategy() {
        return overdueStrategy;
    }

    public void setOverdueStrategy(OverdueStrategy overdueStrategy) {
        this.overdueStrategy = overdueStrategy;
    }

    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(LicenseStatus licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public LicenseSource getLicenseSource() {
        return licenseSource;
    }

    public void setLicenseSource(LicenseSource licenseSource) {
        this.licenseSource = licenseSource;
    }

    public ActivationType getActivationType() {
        return activationType;
    }

    public void setActivationType(ActivationType activationType) {
        this.activationType = activationType;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    /**
     * There is no separate productName parameter: it is copied from product. A null overdueAct
     * becomes OMIT. Every other enum is stored as given and may stay null.
     */
    public SerialNumberVerification(String serialNumber,
                                    String corporation,
                                    String product,
                                    Date expiresIn,
                                    LicenseVerificationResult result,
                                    int floatingValue,
                                    int fixedValue,
                                    OverdueStrategy overdueAct,
                                    LicenseStatus licenseStatus,
                                    LicenseType licenseType,
                                    LicenseSource licenseSource,
                                    ActivationType activationType,
                                    String productCode,
                                    ProductType productType) {
        this.serialNumber = serialNumber;
        this.corporation = corporation;
        this.product = product;
        this.productName = product;
        this.expiresIn = expiresIn;
        this.result = result;
        this.floatingValue = floatingValue;
        this.fixedValue = fixedValue;
        this.overdueStrategy = overdueAct != null ? overdueAct : OverdueStrategy.OMIT;
        this.licenseStatus = licenseStatus;
        this.licenseType = licenseType;
        this.licenseSource = licenseSource;
        this.activationType = activationType;
        this.productCode = productCode;
        this.productType = productType;
    }

    /**
     * Falls back to NOTIFY because overdueStrategy can be null after setOverdueStrategy(null) or
     * after reading a -1 from a Parcel.
     */
    private String safeGetOverdueAct() {
        return (overdueStrategy != null ? overdueStrategy : OverdueStrategy.NOTIFY).name();
    }

    /**
     * A null result is never acceptable. CREATED, OK and IGNORED are accepted as they are.
     * LOW_VALUE is accepted only while fixedValue is positive: with fixedValue 0 it fails, and
     * with fixedValue 3 it passes. The result check is then combined with StringUtils.valid on
     * serialNumber, corporation and product.
     */
    public boolean valid() {
        boolean isResultAcceptable = result != null && (result.equals(LicenseVerificationResult.CREATED)
                || result.equals(LicenseVerificationResult.OK)
                || (result.equals(LicenseVerificationResult.LOW_VALUE) && fixedValue > 0)
                || result.equals(LicenseVerificationResult.IGNORED));
        return StringUtils.valid(serialNumber, corporation, product) && isResultAcceptable;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values needs the CONTENTS_FILE_DESCRIPTOR flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order is the Parcel format. The Parcel constructor reads the values back by
        // position, so a field added or moved here must be added or moved at the same point there.
        parcel.writeString(this.serialNumber);
        parcel.writeString(this.corporation);
        parcel.writeString(this.product);
        // A null date is written as -1, and the reading side turns -1 back into null.
        parcel.writeLong(this.expiresIn != null ? this.expiresIn.getTime() : -1L);
        // Enums are written as ordinals, so reordering or inserting constants in any of these
        // enums changes how an existing Parcel is read. A null enum is written as -1.
        parcel.writeInt(this.result == null ? -1 : this.result.ordinal());
        parcel.writeInt(this.floatingValue);
        parcel.writeInt(this.fixedValue);
        parcel.writeInt(overdueStrategy == null ? -1 : overdueStrategy.ordinal());
        parcel.writeInt(licenseStatus == null ? -1 : licenseStatus.ordinal());
        parcel.writeInt(licenseType == null ? -1 : licenseType.ordinal());
        parcel.writeInt(licenseSource == null ? -1 : licenseSource.ordinal());
        parcel.writeInt(activationType == null ? -1 : activationType.ordinal());
        parcel.writeString(this.productName);
        parcel.writeString(this.productCode);
        parcel.writeInt(productType == null ? -1 : productType.ordinal());
    }

    /**
     * Rebuilds the fields in exactly the order writeToParcel wrote them. Unlike the full
     * constructor, a -1 here leaves the field null rather than applying a default. An ordinal
     * outside an enum's values() range makes the array index throw.
     */
    protected SerialNumberVerification(Parcel in) {
        this.serialNumber = in.readString();
        this.corporation = in.readString();
        this.product = in.readString();
        long tmpExpiresIn = in.readLong();
        this.expiresIn = tmpExpiresIn == -1 ? null : new Date(tmpExpiresIn);
        int tmpResult = in.readInt();
        this.result = tmpResult == -1 ? null : LicenseVerificationResult.values()[tmpResult];
        this.floatingValue = in.readInt();
        this.fixedValue = in.readInt();
        int tmpOverdueAct = in.readInt();
        this.overdueStrategy = tmpOverdueAct == -1 ? null : OverdueStrategy.values()[tmpOverdueAct];
        int tmpLicenseStatus = in.readInt();
        this.licenseStatus = tmpLicenseStatus == -1 ? null : LicenseStatus.values()[tmpLicenseStatus];
        int tmpLicenseType = in.readInt();
        this.licenseType = tmpLicenseType == -1 ? null : LicenseType.values()[tmpLicenseType];
        int tmpLicenseSource = in.readInt();
        this.licenseSource = tmpLicenseSource == -1 ? null : LicenseSource.values()[tmpLicenseSource];
        int tmpActivationType = in.readInt();
        this.activationType = tmpActivationType == -1 ? null : ActivationType.values()[tmpActivationType];
        // productName is read independently of product, so a value set through setProductName
        // survives the round trip even when it differs from product.
        this.productName = in.readString();
        this.productCode = in.readString();
        int tmpTypeCode = in.readInt();
        this.productType = tmpTypeCode == -1 ? null : ProductType.values()[tmpTypeCode];
    }

    /**
     * Android's Parcelable mechanism looks up this public static CREATOR to rebuild instances from
     * a Parcel and to allocate typed arrays of them.
     */
    public static final Creator<SerialNumberVerification> CREATOR = new Creator<SerialNumberVerification>() {
        @Override
        public SerialNumberVerification createFromParcel(Parcel source) {
            return new SerialNumberVerification(source);
        }

        @Override
        public SerialNumberVerification[] newArray(int size) {
            return new SerialNumberVerification[size];
        }
    };
}
