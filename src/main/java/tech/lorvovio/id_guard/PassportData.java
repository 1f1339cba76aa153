package tech.lorvovio.id_guard;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class PassportData {
    private static final Descriptors.Descriptor
            internal_static_tech_lorvovio_id_guard_PassportInfo_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_tech_lorvovio_id_guard_PassportInfo_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_tech_lorvovio_id_guard_PasswordEncryption_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_tech_lorvovio_id_guard_PasswordEncryption_fieldAccessorTable;
    private static Descriptors.FileDescriptor
            descriptor =
            Descriptors.FileDescriptor
                    .internalBuildGeneratedFileFrom(new String[] {
                            "\n" +
                                    "\u0012PassportData.proto\u0012\u0017tech.bluespace.id_guard\"\u0082\u0002\n" +
                                    "\fPassportInfo\u0012=\n" +
                                    "\u0007version\u0018\u0001 \u0001(\u000e2,.tech.b" +
                                    "luespace.id_guard.PassportInfoVersion\u0012\u000e\n" +
                                    "\u0006userID\u0018\u000b" +
                                    " \u0001(\f\u0012\u0011\n" +
                                    "\tmasterKey\u0018\f" +
                                    " \u0001(\f\u0012\u001a\n" +
                                    "\u0012passportPrivateKey\u0018\r" +
                                    " \u0001(\f\u0012\u0019\n" +
                                    "\u0011passportPublicKey\u0018\u000e" +
                                    " \u0001(\f\u0012\u0010\n" +
                                    "\bdeviceID\u0018\u0015" +
                                    " \u0001(\f\u0012\u0018\n" +
                                    "\u0010devicePrivateKey\u0018\u0016" +
                                    " \u0001(\f\u0012\u0017\n" +
                                    "\u000fdevicePublicKey\u0018\u0017" +
                                    " \u0001(\f\u0012\u0014\n" +
                                    "\fcreationTime\u0018\u0018" +
                                    " \u0001(\u0003\"\u0097\u0003\n" +
                                    "\u0015ProtectedPassportInfo\u0012F\n" +
                                    "\u0007version\u0018\u0001 \u0001(\u000e25.tech.b" +
                                    "luespace.id_guard.ProtectedPassportInfoVersion\u0012O\n" +
                                    "\u0006method\u0018\n" +
                                    " \u0001(\u000e2?.tech.bluespace.id_guard.P" +
                                    "rotectedPassportInfo.ProtectionMethod\u0012\u0015\n" +
                                    "\rderiveKeySalt\u0018\u000b" +
                                    " \u0001(\f\u0012\u0011\n" +
                                    "\tencryptIV\u0018\f" +
                                    " \u0001(\f\u0012\u0015\n" +
                                    "\rencryptedData\u0018\r" +
                                    " \u0001(\f\u0012\u0019\n" +
                                    "\u0011authenticationTag\u0018\u000e" +
                                    " \u0001(\f\u0012N\n" +
                                    "\rinfoV20190603\u0018\u0014" +
                                    " \u0001(\u000b27.tech.bluespace.id_guard.P" +
                                    "rotectedPassportInfoV20190603\"9\n" +
                                    "\u0010ProtectionMethod\u0012\b\n" +
                                    "\u0004none\u0010\u0000\u0012\f\n" +
                                    "\bpassword\u0010\u0001\u0012\r\n" +
                                    "\tbiometric\u0010\u0002\"\u00de\u0001\n" +
                                    "\u001eProtectedPassportInfoV20190603\u0012O\n" +
                                    "\u0006method\u0018\u0001 \u0001(\u000e2?.tech.bluespace.id_guard.P" +
                                    "rotectedPassportInfo.ProtectionMethod\u0012\u001e\n" +
                                    "\u0016deviceEncryptedDataKey\u0018\u0006 \u0001(\t\u0012\u001b\n" +
                                    "\u0013accountDataBaseFile\u0018\u0007 \u0001(\t\u0012\u001a\n" +
                                    "\u0012deviceEncryptIVKey\u0018\b \u0001(\t\u0012\u0012\n" +
                                    "\n" +
                                    "updateTime\u0018\u000b" +
                                    " \u0001(\u0003\"X\n" +
                                    "\u0012PasswordEncryption\u0012\f\n" +
                                    "\u0004salt\u0018\u0001 \u0001(\f\u0012\n\n" +
                                    "\u0002iv\u0018\u0002 \u0001(\f\u0012\f\n" +
                                    "\u0004data\u0018\u0003 \u0001(\f\u0012\u000b\n" +
                                    "\u0003tag\u0018\u0004 \u0001(\f\u0012\r\n" +
                                    "\u0005count\u0018\u0005 \u0001(\u0005*0\n" +
                                    "\u0013PassportInfoVersion\u0012\u0019\n" +
                                    "\u0015passportInfoV20190219\u0010\u0000*f\n" +
                                    "\u001cProtectedPassportInfoVersion\u0012\"\n" +
                                    "\u001eprotectedPassportInfoV20190219\u0010\u0000\u0012\"\n" +
                                    "\u001eprotectedPassportInfoV20190603\u0010\u0001b\u0006proto3"
                    }, new Descriptors.FileDescriptor[] {
                    });

    private PassportData() {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    static {
        internal_static_tech_lorvovio_id_guard_PassportInfo_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_tech_lorvovio_id_guard_PassportInfo_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_tech_lorvovio_id_guard_PassportInfo_descriptor,
                new String[] {"Version", "UserID", "MasterKey", "PassportPrivateKey", "PassportPublicKey", "DeviceID", "DevicePrivateKey", "DevicePublicKey", "CreationTime",});
        internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_descriptor,
                new String[] {"Version", "Method", "DeriveKeySalt", "EncryptIV", "EncryptedData", "AuthenticationTag", "InfoV20190603",});
        internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_descriptor,
                new String[] {"Method", "DeviceEncryptedDataKey", "AccountDataBaseFile", "DeviceEncryptIVKey", "UpdateTime",});
        internal_static_tech_lorvovio_id_guard_PasswordEncryption_descriptor =
                getDescriptor().getMessageTypes().get(3);
        internal_static_tech_lorvovio_id_guard_PasswordEncryption_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_tech_lorvovio_id_guard_PasswordEncryption_descriptor,
                new String[] {"Salt", "Iv", "Data", "Tag", "Count",});
    }

    public enum ProtectedPassportInfoVersion
            implements ProtocolMessageEnum {
        /**
         * 初始版本
         */
        protectedPassportInfoV20190219(0),
        protectedPassportInfoV20190603(1),
        UNRECOGNIZED(-1),
        ;

        /**
         * 初始版本
         */
        public static final int protectedPassportInfoV20190219_VALUE = 0;
        public static final int protectedPassportInfoV20190603_VALUE = 1;
        private static final Internal.EnumLiteMap<ProtectedPassportInfoVersion>
                internalValueMap =
                new Internal.EnumLiteMap<ProtectedPassportInfoVersion>() {
                    @Override
                    public ProtectedPassportInfoVersion findValueByNumber(int number) {
                        return ProtectedPassportInfoVersion.forNumber(number);
                    }
                };
        private static final ProtectedPassportInfoVersion[] VALUES = values();
        private final int value;

        ProtectedPassportInfoVersion(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static ProtectedPassportInfoVersion valueOf(int value) {
            return forNumber(value);
        }

        public static ProtectedPassportInfoVersion forNumber(int value) {
            switch (value) {
                case 0:
                    return protectedPassportInfoV20190219;
                case 1:
                    return protectedPassportInfoV20190603;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<ProtectedPassportInfoVersion>
        internalGetValueMap() {
            return internalValueMap;
        }

        @Override
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            if (this == UNRECOGNIZED) {
                throw new IllegalStateException(
                        "Can't get the descriptor of an unrecognized enum value.");
            }
            return getDescriptor().getValues().get(ordinal());
        }

        @Override
        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            return PassportData.getDescriptor().getEnumTypes().get(1);
        }

        public static ProtectedPassportInfoVersion valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }
    }

    public interface ProtectedPassportInfoV20190603OrBuilder extends
            MessageOrBuilder {

        /**
         * 保护方式
         */
        int getMethodValue();

        /**
         * 保护方式
         */
        ProtectedPassportInfo.ProtectionMethod getMethod();

        /**
         * 设备钥匙加密的通行证信息密钥
         */
        String getDeviceEncryptedDataKey();

        /**
         * 设备钥匙加密的通行证信息密钥
         */
        ByteString
        getDeviceEncryptedDataKeyBytes();

        /**
         * 通行证信息文件名
         */
        String getAccountDataBaseFile();

        /**
         * 通行证信息文件名
         */
        ByteString
        getAccountDataBaseFileBytes();

        /**
         * 加解密通行证信息的向量（IV）
         */
        String getDeviceEncryptIVKey();

        /**
         * 加解密通行证信息的向量（IV）
         */
        ByteString
        getDeviceEncryptIVKeyBytes();

        /**
         * 通行证信息更新时间戳
         */
        long getUpdateTime();
    }

    public static final class ProtectedPassportInfoV20190603 extends
            GeneratedMessageV3 implements
            ProtectedPassportInfoV20190603OrBuilder {
        /**
         * 保护方式
         */
        public static final int METHOD_FIELD_NUMBER = 1;
        /**
         * 设备钥匙加密的通行证信息密钥
         */
        public static final int DEVICEENCRYPTEDDATAKEY_FIELD_NUMBER = 6;
        /**
         * 通行证信息文件名
         */
        public static final int ACCOUNTDATABASEFILE_FIELD_NUMBER = 7;
        /**
         * 加解密通行证信息的向量（IV）
         */
        public static final int DEVICEENCRYPTIVKEY_FIELD_NUMBER = 8;
        /**
         * 通行证信息更新时间戳
         */
        public static final int UPDATETIME_FIELD_NUMBER = 11;
        private static final long serialVersionUID = 0L;
        private static final ProtectedPassportInfoV20190603
                DEFAULT_INSTANCE =
                new ProtectedPassportInfoV20190603();
        private static final Parser<ProtectedPassportInfoV20190603>
                PARSER =
                new AbstractParser<ProtectedPassportInfoV20190603>() {
                    @Override
                    public ProtectedPassportInfoV20190603 parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new ProtectedPassportInfoV20190603(input, extensionRegistry);
                    }
                };
        private int method_;
        private volatile Object deviceEncryptedDataKey_;
        private volatile Object accountDataBaseFile_;
        private volatile Object deviceEncryptIVKey_;
        private long updateTime_;
        private byte memoizedIsInitialized = -1;

        // Use ProtectedPassportInfoV20190603.newBuilder() to construct.
        private ProtectedPassportInfoV20190603(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private ProtectedPassportInfoV20190603() {
            method_ = 0;
            deviceEncryptedDataKey_ = "";
            accountDataBaseFile_ = "";
            deviceEncryptIVKey_ = "";
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new ProtectedPassportInfoV20190603();
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private ProtectedPassportInfoV20190603(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            method_ = input.readEnum();

                            break;
                        }
                        case 50: {
                            deviceEncryptedDataKey_ = input.readStringRequireUtf8();

                            break;
                        }
                        case 58: {
                            accountDataBaseFile_ = input.readStringRequireUtf8();

                            break;
                        }
                        case 66: {
                            deviceEncryptIVKey_ = input.readStringRequireUtf8();

                            break;
                        }
                        case 88: {
                            updateTime_ = input.readInt64();

                            break;
                        }
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ProtectedPassportInfoV20190603.class,
                            Builder.class);
        }

        @Override
        public int getMethodValue() {
            return method_;
        }

        @Override
        public ProtectedPassportInfo.ProtectionMethod getMethod() {
            ProtectedPassportInfo.ProtectionMethod result = ProtectedPassportInfo.ProtectionMethod.valueOf(method_);
            return result == null ? ProtectedPassportInfo.ProtectionMethod.UNRECOGNIZED : result;
        }

        @Override
        public String getDeviceEncryptedDataKey() {
            Object ref = deviceEncryptedDataKey_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                deviceEncryptedDataKey_ = s;
                return s;
            }
        }

        @Override
        public ByteString getDeviceEncryptedDataKeyBytes() {
            Object ref = deviceEncryptedDataKey_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                deviceEncryptedDataKey_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public String getAccountDataBaseFile() {
            Object ref = accountDataBaseFile_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                accountDataBaseFile_ = s;
                return s;
            }
        }

        @Override
        public ByteString getAccountDataBaseFileBytes() {
            Object ref = accountDataBaseFile_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                accountDataBaseFile_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public String getDeviceEncryptIVKey() {
            Object ref = deviceEncryptIVKey_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                deviceEncryptIVKey_ = s;
                return s;
            }
        }

        @Override
        public ByteString getDeviceEncryptIVKeyBytes() {
            Object ref = deviceEncryptIVKey_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                deviceEncryptIVKey_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public long getUpdateTime() {
            return updateTime_;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (method_ != ProtectedPassportInfo.ProtectionMethod.none.getNumber()) {
                output.writeEnum(1, method_);
            }
            if (!getDeviceEncryptedDataKeyBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 6, deviceEncryptedDataKey_);
            }
            if (!getAccountDataBaseFileBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 7, accountDataBaseFile_);
            }
            if (!getDeviceEncryptIVKeyBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 8, deviceEncryptIVKey_);
            }
            if (updateTime_ != 0L) {
                output.writeInt64(11, updateTime_);
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (method_ != ProtectedPassportInfo.ProtectionMethod.none.getNumber()) {
                size += CodedOutputStream
                        .computeEnumSize(1, method_);
            }
            if (!getDeviceEncryptedDataKeyBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(6, deviceEncryptedDataKey_);
            }
            if (!getAccountDataBaseFileBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(7, accountDataBaseFile_);
            }
            if (!getDeviceEncryptIVKeyBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(8, deviceEncryptIVKey_);
            }
            if (updateTime_ != 0L) {
                size += CodedOutputStream
                        .computeInt64Size(11, updateTime_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ProtectedPassportInfoV20190603)) {
                return super.equals(obj);
            }
            ProtectedPassportInfoV20190603 other = (ProtectedPassportInfoV20190603) obj;

            if (method_ != other.method_) {
                return false;
            }
            if (!getDeviceEncryptedDataKey()
                    .equals(other.getDeviceEncryptedDataKey())) {
                return false;
            }
            if (!getAccountDataBaseFile()
                    .equals(other.getAccountDataBaseFile())) {
                return false;
            }
            if (!getDeviceEncryptIVKey()
                    .equals(other.getDeviceEncryptIVKey())) {
                return false;
            }
            if (getUpdateTime()
                    != other.getUpdateTime()) {
                return false;
            }
            if (!unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + METHOD_FIELD_NUMBER;
            hash = (53 * hash) + method_;
            hash = (37 * hash) + DEVICEENCRYPTEDDATAKEY_FIELD_NUMBER;
            hash = (53 * hash) + getDeviceEncryptedDataKey().hashCode();
            hash = (37 * hash) + ACCOUNTDATABASEFILE_FIELD_NUMBER;
            hash = (53 * hash) + getAccountDataBaseFile().hashCode();
            hash = (37 * hash) + DEVICEENCRYPTIVKEY_FIELD_NUMBER;
            hash = (53 * hash) + getDeviceEncryptIVKey().hashCode();
            hash = (37 * hash) + UPDATETIME_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getUpdateTime());
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static ProtectedPassportInfoV20190603 parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ProtectedPassportInfoV20190603 parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ProtectedPassportInfoV20190603 parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ProtectedPassportInfoV20190603 parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ProtectedPassportInfoV20190603 parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ProtectedPassportInfoV20190603 parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ProtectedPassportInfoV20190603 parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ProtectedPassportInfoV20190603 parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ProtectedPassportInfoV20190603 parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static ProtectedPassportInfoV20190603 parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ProtectedPassportInfoV20190603 parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ProtectedPassportInfoV20190603 parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ProtectedPassportInfoV20190603 prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder()
                    : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static ProtectedPassportInfoV20190603 getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ProtectedPassportInfoV20190603> parser() {
            return PARSER;
        }

        @Override
        public Parser<ProtectedPassportInfoV20190603> getParserForType() {
            return PARSER;
        }

        @Override
        public ProtectedPassportInfoV20190603 getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                ProtectedPassportInfoV20190603OrBuilder {
            private int method_ = 0;
            private Object deviceEncryptedDataKey_ = "";
            private Object accountDataBaseFile_ = "";
            private Object deviceEncryptIVKey_ = "";
            private long updateTime_;

            // Construct using PassportData.ProtectedPassportInfoV20190603.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ProtectedPassportInfoV20190603.class,
                                Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                method_ = 0;
                deviceEncryptedDataKey_ = "";
                accountDataBaseFile_ = "";
                deviceEncryptIVKey_ = "";
                updateTime_ = 0L;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfoV20190603_descriptor;
            }

            @Override
            public ProtectedPassportInfoV20190603 getDefaultInstanceForType() {
                return ProtectedPassportInfoV20190603.getDefaultInstance();
            }

            @Override
            public ProtectedPassportInfoV20190603 build() {
                ProtectedPassportInfoV20190603 result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ProtectedPassportInfoV20190603 buildPartial() {
                ProtectedPassportInfoV20190603 result = new ProtectedPassportInfoV20190603(this);
                result.method_ = method_;
                result.deviceEncryptedDataKey_ = deviceEncryptedDataKey_;
                result.accountDataBaseFile_ = accountDataBaseFile_;
                result.deviceEncryptIVKey_ = deviceEncryptIVKey_;
                result.updateTime_ = updateTime_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof ProtectedPassportInfoV20190603) {
                    return mergeFrom((ProtectedPassportInfoV20190603) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ProtectedPassportInfoV20190603 other) {
                if (other == ProtectedPassportInfoV20190603.getDefaultInstance()) {
                    return this;
                }
                if (other.method_ != 0) {
                    setMethodValue(other.getMethodValue());
                }
                if (!other.getDeviceEncryptedDataKey().isEmpty()) {
                    deviceEncryptedDataKey_ = other.deviceEncryptedDataKey_;
                    onChanged();
                }
                if (!other.getAccountDataBaseFile().isEmpty()) {
                    accountDataBaseFile_ = other.accountDataBaseFile_;
                    onChanged();
                }
                if (!other.getDeviceEncryptIVKey().isEmpty()) {
                    deviceEncryptIVKey_ = other.deviceEncryptIVKey_;
                    onChanged();
                }
                if (other.getUpdateTime() != 0L) {
                    setUpdateTime(other.getUpdateTime());
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ProtectedPassportInfoV20190603 parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ProtectedPassportInfoV20190603) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public int getMethodValue() {
                return method_;
            }

            public Builder setMethodValue(int value) {
                method_ = value;
                onChanged();
                return this;
            }

            @Override
            public ProtectedPassportInfo.ProtectionMethod getMethod() {
                ProtectedPassportInfo.ProtectionMethod result = ProtectedPassportInfo.ProtectionMethod.valueOf(method_);
                return result == null ? ProtectedPassportInfo.ProtectionMethod.UNRECOGNIZED : result;
            }

            public Builder setMethod(ProtectedPassportInfo.ProtectionMethod value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                method_ = value.getNumber();
                onChanged();
                return this;
            }

            public Builder clearMethod() {

                method_ = 0;
                onChanged();
                return this;
            }

            @Override
            public String getDeviceEncryptedDataKey() {
                Object ref = deviceEncryptedDataKey_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    deviceEncryptedDataKey_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getDeviceEncryptedDataKeyBytes() {
                Object ref = deviceEncryptedDataKey_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    deviceEncryptedDataKey_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setDeviceEncryptedDataKey(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                deviceEncryptedDataKey_ = value;
                onChanged();
                return this;
            }

            public Builder clearDeviceEncryptedDataKey() {

                deviceEncryptedDataKey_ = getDefaultInstance().getDeviceEncryptedDataKey();
                onChanged();
                return this;
            }

            public Builder setDeviceEncryptedDataKeyBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                deviceEncryptedDataKey_ = value;
                onChanged();
                return this;
            }

            @Override
            public String getAccountDataBaseFile() {
                Object ref = accountDataBaseFile_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    accountDataBaseFile_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getAccountDataBaseFileBytes() {
                Object ref = accountDataBaseFile_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    accountDataBaseFile_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setAccountDataBaseFile(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                accountDataBaseFile_ = value;
                onChanged();
                return this;
            }

            public Builder clearAccountDataBaseFile() {

                accountDataBaseFile_ = getDefaultInstance().getAccountDataBaseFile();
                onChanged();
                return this;
            }

            public Builder setAccountDataBaseFileBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                accountDataBaseFile_ = value;
                onChanged();
                return this;
            }

            @Override
            public String getDeviceEncryptIVKey() {
                Object ref = deviceEncryptIVKey_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    deviceEncryptIVKey_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getDeviceEncryptIVKeyBytes() {
                Object ref = deviceEncryptIVKey_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    deviceEncryptIVKey_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setDeviceEncryptIVKey(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                deviceEncryptIVKey_ = value;
                onChanged();
                return this;
            }

            public Builder clearDeviceEncryptIVKey() {

                deviceEncryptIVKey_ = getDefaultInstance().getDeviceEncryptIVKey();
                onChanged();
                return this;
            }

            public Builder setDeviceEncryptIVKeyBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                deviceEncryptIVKey_ = value;
                onChanged();
                return this;
            }

            @Override
            public long getUpdateTime() {
                return updateTime_;
            }

            public Builder setUpdateTime(long value) {

                updateTime_ = value;
                onChanged();
                return this;
            }

            public Builder clearUpdateTime() {

                updateTime_ = 0L;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public interface ProtectedPassportInfoOrBuilder extends
            MessageOrBuilder {

        /**
         * 通行证信息版本
         */
        int getVersionValue();

        /**
         * 通行证信息版本
         */
        ProtectedPassportInfoVersion getVersion();

        /**
         * 保护方式
         */
        int getMethodValue();

        /**
         * 保护方式
         */
        ProtectedPassportInfo.ProtectionMethod getMethod();

        /**
         * 派生密钥所用的盐值
         */
        ByteString getDeriveKeySalt();

        /**
         * 通行证信息加密所使用的 IV
         */
        ByteString getEncryptIV();

        /**
         * 加密的通行证信息
         */
        ByteString getEncryptedData();

        /**
         * 保护结构整体的认证值
         */
        ByteString getAuthenticationTag();

        /**
         * V20190603 版本的通行证保护信息
         */
        boolean hasInfoV20190603();

        /**
         * V20190603 版本的通行证保护信息
         */
        ProtectedPassportInfoV20190603 getInfoV20190603();

        /**
         * V20190603 版本的通行证保护信息
         */
        ProtectedPassportInfoV20190603OrBuilder getInfoV20190603OrBuilder();
    }

    /**
     * 经过加密保护后的通行证信息
     */
    public static final class ProtectedPassportInfo extends
            GeneratedMessageV3 implements
            ProtectedPassportInfoOrBuilder {
        /**
         * 通行证信息版本
         */
        public static final int VERSION_FIELD_NUMBER = 1;
        /**
         * 保护方式
         */
        public static final int METHOD_FIELD_NUMBER = 10;
        /**
         * 派生密钥所用的盐值
         */
        public static final int DERIVEKEYSALT_FIELD_NUMBER = 11;
        /**
         * 通行证信息加密所使用的 IV
         */
        public static final int ENCRYPTIV_FIELD_NUMBER = 12;
        /**
         * 加密的通行证信息
         */
        public static final int ENCRYPTEDDATA_FIELD_NUMBER = 13;
        /**
         * 保护结构整体的认证值
         */
        public static final int AUTHENTICATIONTAG_FIELD_NUMBER = 14;
        /**
         * V20190603 版本的通行证保护信息
         */
        public static final int INFOV20190603_FIELD_NUMBER = 20;
        private static final long serialVersionUID = 0L;
        private static final ProtectedPassportInfo
                DEFAULT_INSTANCE =
                new ProtectedPassportInfo();
        private static final Parser<ProtectedPassportInfo>
                PARSER =
                new AbstractParser<ProtectedPassportInfo>() {
                    @Override
                    public ProtectedPassportInfo parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new ProtectedPassportInfo(input, extensionRegistry);
                    }
                };
        private int version_;
        private int method_;
        private ByteString deriveKeySalt_;
        private ByteString encryptIV_;
        private ByteString encryptedData_;
        private ByteString authenticationTag_;
        private ProtectedPassportInfoV20190603 infoV20190603_;
        private byte memoizedIsInitialized = -1;

        // Use ProtectedPassportInfo.newBuilder() to construct.
        private ProtectedPassportInfo(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private ProtectedPassportInfo() {
            version_ = 0;
            method_ = 0;
            deriveKeySalt_ = ByteString.EMPTY;
            encryptIV_ = ByteString.EMPTY;
            encryptedData_ = ByteString.EMPTY;
            authenticationTag_ = ByteString.EMPTY;
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new ProtectedPassportInfo();
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private ProtectedPassportInfo(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            version_ = input.readEnum();

                            break;
                        }
                        case 80: {
                            method_ = input.readEnum();

                            break;
                        }
                        case 90: {
                            deriveKeySalt_ = input.readBytes();

                            break;
                        }
                        case 98: {
                            encryptIV_ = input.readBytes();

                            break;
                        }
                        case 106: {
                            encryptedData_ = input.readBytes();

                            break;
                        }
                        case 114: {
                            authenticationTag_ = input.readBytes();

                            break;
                        }
                        case 162: {
                            ProtectedPassportInfoV20190603.Builder subBuilder =
                                    infoV20190603_ != null
                                            ? infoV20190603_.toBuilder()
                                            : null;
                            infoV20190603_ =
                                    input.readMessage(ProtectedPassportInfoV20190603.parser(),
                                            extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(infoV20190603_);
                                infoV20190603_ = subBuilder.buildPartial();
                            }

                            break;
                        }
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ProtectedPassportInfo.class,
                            Builder.class);
        }

        @Override
        public int getVersionValue() {
            return version_;
        }

        @Override
        public ProtectedPassportInfoVersion getVersion() {
            ProtectedPassportInfoVersion result = ProtectedPassportInfoVersion.valueOf(version_);
            return result == null ? ProtectedPassportInfoVersion.UNRECOGNIZED : result;
        }

        @Override
        public int getMethodValue() {
            return method_;
        }

        @Override
        public ProtectionMethod getMethod() {
            ProtectionMethod result = ProtectionMethod.valueOf(method_);
            return result == null ? ProtectionMethod.UNRECOGNIZED : result;
        }

        @Override
        public ByteString getDeriveKeySalt() {
            return deriveKeySalt_;
        }

        @Override
        public ByteString getEncryptIV() {
            return encryptIV_;
        }

        @Override
        public ByteString getEncryptedData() {
            return encryptedData_;
        }

        @Override
        public ByteString getAuthenticationTag() {
            return authenticationTag_;
        }

        @Override
        public boolean hasInfoV20190603() {
            return infoV20190603_ != null;
        }

        @Override
        public ProtectedPassportInfoV20190603 getInfoV20190603() {
            return infoV20190603_ == null ? ProtectedPassportInfoV20190603.getDefaultInstance() : infoV20190603_;
        }

        @Override
        public ProtectedPassportInfoV20190603OrBuilder getInfoV20190603OrBuilder() {
            return getInfoV20190603();
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (version_ != ProtectedPassportInfoVersion.protectedPassportInfoV20190219.getNumber()) {
                output.writeEnum(1, version_);
            }
            if (method_ != ProtectionMethod.none.getNumber()) {
                output.writeEnum(10, method_);
            }
            if (!deriveKeySalt_.isEmpty()) {
                output.writeBytes(11, deriveKeySalt_);
            }
            if (!encryptIV_.isEmpty()) {
                output.writeBytes(12, encryptIV_);
            }
            if (!encryptedData_.isEmpty()) {
                output.writeBytes(13, encryptedData_);
            }
            if (!authenticationTag_.isEmpty()) {
                output.writeBytes(14, authenticationTag_);
            }
            if (infoV20190603_ != null) {
                output.writeMessage(20, getInfoV20190603());
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (version_ != ProtectedPassportInfoVersion.protectedPassportInfoV20190219.getNumber()) {
                size += CodedOutputStream
                        .computeEnumSize(1, version_);
            }
            if (method_ != ProtectionMethod.none.getNumber()) {
                size += CodedOutputStream
                        .computeEnumSize(10, method_);
            }
            if (!deriveKeySalt_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(11, deriveKeySalt_);
            }
            if (!encryptIV_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(12, encryptIV_);
            }
            if (!encryptedData_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(13, encryptedData_);
            }
            if (!authenticationTag_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(14, authenticationTag_);
            }
            if (infoV20190603_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(20, getInfoV20190603());
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ProtectedPassportInfo)) {
                return super.equals(obj);
            }
            ProtectedPassportInfo other = (ProtectedPassportInfo) obj;

            if (version_ != other.version_) {
                return false;
            }
            if (method_ != other.method_) {
                return false;
            }
            if (!getDeriveKeySalt()
                    .equals(other.getDeriveKeySalt())) {
                return false;
            }
            if (!getEncryptIV()
                    .equals(other.getEncryptIV())) {
                return false;
            }
            if (!getEncryptedData()
                    .equals(other.getEncryptedData())) {
                return false;
            }
            if (!getAuthenticationTag()
                    .equals(other.getAuthenticationTag())) {
                return false;
            }
            if (hasInfoV20190603() != other.hasInfoV20190603()) {
                return false;
            }
            if (hasInfoV20190603()) {
                if (!getInfoV20190603()
                        .equals(other.getInfoV20190603())) {
                    return false;
                }
            }
            if (!unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + VERSION_FIELD_NUMBER;
            hash = (53 * hash) + version_;
            hash = (37 * hash) + METHOD_FIELD_NUMBER;
            hash = (53 * hash) + method_;
            hash = (37 * hash) + DERIVEKEYSALT_FIELD_NUMBER;
            hash = (53 * hash) + getDeriveKeySalt().hashCode();
            hash = (37 * hash) + ENCRYPTIV_FIELD_NUMBER;
            hash = (53 * hash) + getEncryptIV().hashCode();
            hash = (37 * hash) + ENCRYPTEDDATA_FIELD_NUMBER;
            hash = (53 * hash) + getEncryptedData().hashCode();
            hash = (37 * hash) + AUTHENTICATIONTAG_FIELD_NUMBER;
            hash = (53 * hash) + getAuthenticationTag().hashCode();
            if (hasInfoV20190603()) {
                hash = (37 * hash) + INFOV20190603_FIELD_NUMBER;
                hash = (53 * hash) + getInfoV20190603().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static ProtectedPassportInfo parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ProtectedPassportInfo parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ProtectedPassportInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ProtectedPassportInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ProtectedPassportInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ProtectedPassportInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ProtectedPassportInfo parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ProtectedPassportInfo parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ProtectedPassportInfo parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static ProtectedPassportInfo parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ProtectedPassportInfo parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ProtectedPassportInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ProtectedPassportInfo prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder()
                    : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static ProtectedPassportInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ProtectedPassportInfo> parser() {
            return PARSER;
        }

        @Override
        public Parser<ProtectedPassportInfo> getParserForType() {
            return PARSER;
        }

        @Override
        public ProtectedPassportInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * 保护方式
         */
        public enum ProtectionMethod
                implements ProtocolMessageEnum {
            none(0),
            password(1),
            biometric(2),
            UNRECOGNIZED(-1),
            ;

            public static final int none_VALUE = 0;
            public static final int password_VALUE = 1;
            public static final int biometric_VALUE = 2;
            private static final Internal.EnumLiteMap<ProtectionMethod>
                    internalValueMap =
                    new Internal.EnumLiteMap<ProtectionMethod>() {
                        @Override
                        public ProtectionMethod findValueByNumber(int number) {
                            return ProtectionMethod.forNumber(number);
                        }
                    };
            private static final ProtectionMethod[] VALUES = values();
            private final int value;

            ProtectionMethod(int value) {
                this.value = value;
            }

            @Override
            public final int getNumber() {
                if (this == UNRECOGNIZED) {
                    throw new IllegalArgumentException(
                            "Can't get the number of an unknown enum value.");
                }
                return value;
            }

            /**
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static ProtectionMethod valueOf(int value) {
                return forNumber(value);
            }

            public static ProtectionMethod forNumber(int value) {
                switch (value) {
                    case 0:
                        return none;
                    case 1:
                        return password;
                    case 2:
                        return biometric;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<ProtectionMethod>
            internalGetValueMap() {
                return internalValueMap;
            }

            @Override
            public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
                if (this == UNRECOGNIZED) {
                    throw new IllegalStateException(
                            "Can't get the descriptor of an unrecognized enum value.");
                }
                return getDescriptor().getValues().get(ordinal());
            }

            @Override
            public final Descriptors.EnumDescriptor
            getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor
            getDescriptor() {
                return ProtectedPassportInfo.getDescriptor().getEnumTypes().get(0);
            }

            public static ProtectionMethod valueOf(
                    Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                if (desc.getIndex() == -1) {
                    return UNRECOGNIZED;
                }
                return VALUES[desc.getIndex()];
            }
        }

        /**
         * 经过加密保护后的通行证信息
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                ProtectedPassportInfoOrBuilder {
            private int version_ = 0;
            private int method_ = 0;
            private ByteString deriveKeySalt_ = ByteString.EMPTY;
            private ByteString encryptIV_ = ByteString.EMPTY;
            private ByteString encryptedData_ = ByteString.EMPTY;
            private ByteString authenticationTag_ = ByteString.EMPTY;
            private ProtectedPassportInfoV20190603 infoV20190603_;
            private SingleFieldBuilderV3<
                    ProtectedPassportInfoV20190603, ProtectedPassportInfoV20190603.Builder, ProtectedPassportInfoV20190603OrBuilder> infoV20190603Builder_;

            // Construct using PassportData.ProtectedPassportInfo.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ProtectedPassportInfo.class,
                                Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                version_ = 0;
                method_ = 0;
                deriveKeySalt_ = ByteString.EMPTY;
                encryptIV_ = ByteString.EMPTY;
                encryptedData_ = ByteString.EMPTY;
                authenticationTag_ = ByteString.EMPTY;
                if (infoV20190603Builder_ == null) {
                    infoV20190603_ = null;
                } else {
                    infoV20190603_ = null;
                    infoV20190603Builder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return PassportData.internal_static_tech_lorvovio_id_guard_ProtectedPassportInfo_descriptor;
            }

            @Override
            public ProtectedPassportInfo getDefaultInstanceForType() {
                return ProtectedPassportInfo.getDefaultInstance();
            }

            @Override
            public ProtectedPassportInfo build() {
                ProtectedPassportInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ProtectedPassportInfo buildPartial() {
                ProtectedPassportInfo result = new ProtectedPassportInfo(this);
                result.version_ = version_;
                result.method_ = method_;
                result.deriveKeySalt_ = deriveKeySalt_;
                result.encryptIV_ = encryptIV_;
                result.encryptedData_ = encryptedData_;
                result.authenticationTag_ = authenticationTag_;
                if (infoV20190603Builder_ == null) {
                    result.infoV20190603_ = infoV20190603_;
                } else {
                    result.infoV20190603_ = infoV20190603Builder_.build();
                }
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof ProtectedPassportInfo) {
                    return mergeFrom((ProtectedPassportInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ProtectedPassportInfo other) {
                if (other == ProtectedPassportInfo.getDefaultInstance()) {
                    return this;
                }
                if (other.version_ != 0) {
                    setVersionValue(other.getVersionValue());
                }
                if (other.method_ != 0) {
                    setMethodValue(other.getMethodValue());
                }
                if (other.getDeriveKeySalt() != ByteString.EMPTY) {
                    setDeriveKeySalt(other.getDeriveKeySalt());
                }
                if (other.getEncryptIV() != ByteString.EMPTY) {
                    setEncryptIV(other.getEncryptIV());
                }
                if (other.getEncryptedData() != ByteString.EMPTY) {
                    setEncryptedData(other.getEncryptedData());
                }
                if (other.getAuthenticationTag() != ByteString.EMPTY) {
                    setAuthenticationTag(other.getAuthenticationTag());
                }
                if (other.hasInfoV20190603()) {
                    mergeInfoV20190603(other.getInfoV20190603());
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ProtectedPassportInfo parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ProtectedPassportInfo) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public int getVersionValue() {
                return version_;
            }

            public Builder setVersionValue(int value) {
                version_ = value;
                onChanged();
                return this;
            }

            @Override
            public ProtectedPassportInfoVersion getVersion() {
                ProtectedPassportInfoVersion result = ProtectedPassportInfoVersion.valueOf(version_);
                return result == null ? ProtectedPassportInfoVersion.UNRECOGNIZED : result;
            }

            public Builder setVersion(ProtectedPassportInfoVersion value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                version_ = value.getNumber();
                onChanged();
                return this;
            }

            public Builder clearVersion() {

                version_ = 0;
                onChanged();
                return this;
            }

            @Override
            public int getMethodValue() {
                return method_;
            }

            public Builder setMethodValue(int value) {
                method_ = value;
                onChanged();
                return this;
            }

            @Override
            public ProtectionMethod getMethod() {
                ProtectionMethod result = ProtectionMethod.valueOf(method_);
                return result == null ? ProtectionMethod.UNRECOGNIZED : result;
            }

            public Builder setMethod(ProtectionMethod value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                method_ = value.getNumber();
                onChanged();
                return this;
            }

            public Builder clearMethod() {

                method_ = 0;
                onChanged();
                return this;
            }

            @Override
            public ByteString getDeriveKeySalt() {
                return deriveKeySalt_;
            }

            public Builder setDeriveKeySalt(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                deriveKeySalt_ = value;
                onChanged();
                return this;
            }

            public Builder clearDeriveKeySalt() {

                deriveKeySalt_ = getDefaultInstance().getDeriveKeySalt();
                onChanged();
                return this;
            }

            @Override
            public ByteString getEncryptIV() {
                return encryptIV_;
            }

            public Builder setEncryptIV(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                encryptIV_ = value;
                onChanged();
                return this;
            }

            public Builder clearEncryptIV() {

                encryptIV_ = getDefaultInstance().getEncryptIV();
                onChanged();
                return this;
            }

            @Override
            public ByteString getEncryptedData() {
                return encryptedData_;
            }

            public Builder setEncryptedData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                encryptedData_ = value;
                onChanged();
                return this;
            }

            public Builder clearEncryptedData() {

                encryptedData_ = getDefaultInstance().getEncryptedData();
                onChanged();
                return this;
            }

            @Override
            public ByteString getAuthenticationTag() {
                return authenticationTag_;
            }

            public Builder setAuthenticationTag(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                authenticationTag_ = value;
                onChanged();
                return this;
            }

            public Builder clearAuthenticationTag() {

                authenticationTag_ = getDefaultInstance().getAuthenticationTag();
                onChanged();
                return this;
            }

            @Override
            public boolean hasInfoV20190603() {
                return infoV20190603Builder_ != null || infoV20190603_ != null;
            }

            @Override
            public ProtectedPassportInfoV20190603 getInfoV20190603() {
                if (infoV20190603Builder_ == null) {
                    return infoV20190603_ == null ? ProtectedPassportInfoV20190603.getDefaultInstance() : infoV20190603_;
                } else {
                    return infoV20190603Builder_.getMessage();
                }
            }

            public Builder setInfoV20190603(ProtectedPassportInfoV20190603 value) {
                if (infoV20190603Builder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    infoV20190603_ = value;
                    onChanged();
                } else {
                    infoV20190603Builder_.setMessage(value);
                }

                return this;
            }

            public Builder setInfoV20190603(
                    ProtectedPassportInfoV20190603.Builder builderForValue) {
                if (infoV20190603Builder_ == null) {
                    infoV20190603_ = builderForValue.build();
                    onChanged();
                } else {
                    infoV20190603Builder_.setMessage(builderForValue.build());
                }

                return this;
            }

            public Builder mergeInfoV20190603(ProtectedPassportInfoV20190603 value) {
                if (infoV20190603Builder_ == null) {
                    if (infoV20190603_ != null) {
                        infoV20190603_ =
                                ProtectedPassportInfoV20190603.newBuilder(infoV20190603_).mergeFrom(value).buildPartial();
                    } else {
                        infoV20190603_ = value;
                    }
                    onChanged();
                } else {
                    infoV20190603Builder_.mergeFrom(value);
                }

                return this;
            }

            public Builder clearInfoV20190603() {
                if (infoV20190603Builder_ == null) {
                    infoV20190603_ = null;
                    onChanged();
                } else {
                    infoV20190603_ = null;
                    infoV20190603Builder_ = null;
                }

                return this;
            }

            public ProtectedPassportInfoV20190603.Builder getInfoV20190603Builder() {

                onChanged();
                return getInfoV20190603FieldBuilder().getBuilder();
            }

            @Override
            public ProtectedPassportInfoV20190603OrBuilder getInfoV20190603OrBuilder() {
                if (infoV20190603Builder_ != null) {
                    return infoV20190603Builder_.getMessageOrBuilder();
                } else {
                    return infoV20190603_ == null ?
                            ProtectedPassportInfoV20190603.getDefaultInstance() : infoV20190603_;
                }
            }

            private SingleFieldBuilderV3<
                    ProtectedPassportInfoV20190603, ProtectedPassportInfoV20190603.Builder, ProtectedPassportInfoV20190603OrBuilder>
            getInfoV20190603FieldBuilder() {
                if (infoV20190603Builder_ == null) {
                    infoV20190603Builder_ = new SingleFieldBuilderV3<
                            ProtectedPassportInfoV20190603, ProtectedPassportInfoV20190603.Builder, ProtectedPassportInfoV20190603OrBuilder>(
                            getInfoV20190603(),
                            getParentForChildren(),
                            isClean());
                    infoV20190603_ = null;
                }
                return infoV20190603Builder_;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public interface PasswordEncryptionOrBuilder extends
            MessageOrBuilder {

        /**
         * 盐值
         */
        ByteString getSalt();

        /**
         * 加密 IV
         */
        ByteString getIv();

        /**
         * 加密后的密文
         */
        ByteString getData();

        /**
         * 认证标签
         */
        ByteString getTag();

        /**
         * 迭代次数
         */
        int getCount();
    }

    /**
     * 本地密码加密数据的保存结构
     */
    public static final class PasswordEncryption extends
            GeneratedMessageV3 implements
            PasswordEncryptionOrBuilder {
        /**
         * 盐值
         */
        public static final int SALT_FIELD_NUMBER = 1;
        /**
         * 加密 IV
         */
        public static final int IV_FIELD_NUMBER = 2;
        /**
         * 加密后的密文
         */
        public static final int DATA_FIELD_NUMBER = 3;
        /**
         * 认证标签
         */
        public static final int TAG_FIELD_NUMBER = 4;
        /**
         * 迭代次数
         */
        public static final int COUNT_FIELD_NUMBER = 5;
        private static final long serialVersionUID = 0L;
        private static final PasswordEncryption
                DEFAULT_INSTANCE =
                new PasswordEncryption();
        private static final Parser<PasswordEncryption>
                PARSER =
                new AbstractParser<PasswordEncryption>() {
                    @Override
                    public PasswordEncryption parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new PasswordEncryption(input, extensionRegistry);
                    }
                };
        private ByteString salt_;
        private ByteString iv_;
        private ByteString data_;
        private ByteString tag_;
        private int count_;
        private byte memoizedIsInitialized = -1;

        // Use PasswordEncryption.newBuilder() to construct.
        private PasswordEncryption(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private PasswordEncryption() {
            salt_ = ByteString.EMPTY;
            iv_ = ByteString.EMPTY;
            data_ = ByteString.EMPTY;
            tag_ = ByteString.EMPTY;
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new PasswordEncryption();
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private PasswordEncryption(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            salt_ = input.readBytes();

                            break;
                        }
                        case 18: {
                            iv_ = input.readBytes();

                            break;
                        }
                        case 26: {
                            data_ = input.readBytes();

                            break;
                        }
                        case 34: {
                            tag_ = input.readBytes();

                            break;
                        }
                        case 40: {
                            count_ = input.readInt32();

                            break;
                        }
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return PassportData.internal_static_tech_lorvovio_id_guard_PasswordEncryption_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PassportData.internal_static_tech_lorvovio_id_guard_PasswordEncryption_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PasswordEncryption.class,
                            Builder.class);
        }

        @Override
        public ByteString getSalt() {
            return salt_;
        }

        @Override
        public ByteString getIv() {
            return iv_;
        }

        @Override
        public ByteString getData() {
            return data_;
        }

        @Override
        public ByteString getTag() {
            return tag_;
        }

        @Override
        public int getCount() {
            return count_;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (!salt_.isEmpty()) {
                output.writeBytes(1, salt_);
            }
            if (!iv_.isEmpty()) {
                output.writeBytes(2, iv_);
            }
            if (!data_.isEmpty()) {
                output.writeBytes(3, data_);
            }
            if (!tag_.isEmpty()) {
                output.writeBytes(4, tag_);
            }
            if (count_ != 0) {
                output.writeInt32(5, count_);
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (!salt_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(1, salt_);
            }
            if (!iv_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(2, iv_);
            }
            if (!data_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(3, data_);
            }
            if (!tag_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(4, tag_);
            }
            if (count_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(5, count_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PasswordEncryption)) {
                return super.equals(obj);
            }
            PasswordEncryption other = (PasswordEncryption) obj;

            if (!getSalt()
                    .equals(other.getSalt())) {
                return false;
            }
            if (!getIv()
                    .equals(other.getIv())) {
                return false;
            }
            if (!getData()
                    .equals(other.getData())) {
                return false;
            }
            if (!getTag()
                    .equals(other.getTag())) {
                return false;
            }
            if (getCount()
                    != other.getCount()) {
                return false;
            }
            if (!unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + SALT_FIELD_NUMBER;
            hash = (53 * hash) + getSalt().hashCode();
            hash = (37 * hash) + IV_FIELD_NUMBER;
            hash = (53 * hash) + getIv().hashCode();
            hash = (37 * hash) + DATA_FIELD_NUMBER;
            hash = (53 * hash) + getData().hashCode();
            hash = (37 * hash) + TAG_FIELD_NUMBER;
            hash = (53 * hash) + getTag().hashCode();
            hash = (37 * hash) + COUNT_FIELD_NUMBER;
            hash = (53 * hash) + getCount();
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static PasswordEncryption parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PasswordEncryption parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PasswordEncryption parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PasswordEncryption parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PasswordEncryption parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PasswordEncryption parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PasswordEncryption parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PasswordEncryption parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static PasswordEncryption parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static PasswordEncryption parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static PasswordEncryption parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PasswordEncryption parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(PasswordEncryption prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder()
                    : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static PasswordEncryption getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<PasswordEncryption> parser() {
            return PARSER;
        }

        @Override
        public Parser<PasswordEncryption> getParserForType() {
            return PARSER;
        }

        @Override
        public PasswordEncryption getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * 本地密码加密数据的保存结构
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                PasswordEncryptionOrBuilder {
            private ByteString salt_ = ByteString.EMPTY;
            private ByteString iv_ = ByteString.EMPTY;
            private ByteString data_ = ByteString.EMPTY;
            private ByteString tag_ = ByteString.EMPTY;
            private int count_;

            // Construct using PassportData.PasswordEncryption.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return PassportData.internal_static_tech_lorvovio_id_guard_PasswordEncryption_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return PassportData.internal_static_tech_lorvovio_id_guard_PasswordEncryption_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PasswordEncryption.class,
                                Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                salt_ = ByteString.EMPTY;
                iv_ = ByteString.EMPTY;
                data_ = ByteString.EMPTY;
                tag_ = ByteString.EMPTY;
                count_ = 0;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return PassportData.internal_static_tech_lorvovio_id_guard_PasswordEncryption_descriptor;
            }

            @Override
            public PasswordEncryption getDefaultInstanceForType() {
                return PasswordEncryption.getDefaultInstance();
            }

            @Override
            public PasswordEncryption build() {
                PasswordEncryption result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public PasswordEncryption buildPartial() {
                PasswordEncryption result = new PasswordEncryption(this);
                result.salt_ = salt_;
                result.iv_ = iv_;
                result.data_ = data_;
                result.tag_ = tag_;
                result.count_ = count_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof PasswordEncryption) {
                    return mergeFrom((PasswordEncryption) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(PasswordEncryption other) {
                if (other == PasswordEncryption.getDefaultInstance()) {
                    return this;
                }
                if (other.getSalt() != ByteString.EMPTY) {
                    setSalt(other.getSalt());
                }
                if (other.getIv() != ByteString.EMPTY) {
                    setIv(other.getIv());
                }
                if (other.getData() != ByteString.EMPTY) {
                    setData(other.getData());
                }
                if (other.getTag() != ByteString.EMPTY) {
                    setTag(other.getTag());
                }
                if (other.getCount() != 0) {
                    setCount(other.getCount());
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                PasswordEncryption parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (PasswordEncryption) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public ByteString getSalt() {
                return salt_;
            }

            public Builder setSalt(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                salt_ = value;
                onChanged();
                return this;
            }

            public Builder clearSalt() {

                salt_ = getDefaultInstance().getSalt();
                onChanged();
                return this;
            }

            @Override
            public ByteString getIv() {
                return iv_;
            }

            public Builder setIv(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                iv_ = value;
                onChanged();
                return this;
            }

            public Builder clearIv() {

                iv_ = getDefaultInstance().getIv();
                onChanged();
                return this;
            }

            @Override
            public ByteString getData() {
                return data_;
            }

            public Builder setData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                data_ = value;
                onChanged();
                return this;
            }

            public Builder clearData() {

                data_ = getDefaultInstance().getData();
                onChanged();
                return this;
            }

            @Override
            public ByteString getTag() {
                return tag_;
            }

            public Builder setTag(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                tag_ = value;
                onChanged();
                return this;
            }

            public Builder clearTag() {

                tag_ = getDefaultInstance().getTag();
                onChanged();
                return this;
            }

            @Override
            public int getCount() {
                return count_;
            }

            public Builder setCount(int value) {

                count_ = value;
                onChanged();
                return this;
            }

            public Builder clearCount() {

                count_ = 0;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public enum PassportInfoVersion
            implements ProtocolMessageEnum {
        passportInfoV20190219(0),
        UNRECOGNIZED(-1),
        ;

        public static final int passportInfoV20190219_VALUE = 0;
        private static final Internal.EnumLiteMap<PassportInfoVersion>
                internalValueMap =
                new Internal.EnumLiteMap<PassportInfoVersion>() {
                    @Override
                    public PassportInfoVersion findValueByNumber(int number) {
                        return PassportInfoVersion.forNumber(number);
                    }
                };
        private static final PassportInfoVersion[] VALUES = values();
        private final int value;

        PassportInfoVersion(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static PassportInfoVersion valueOf(int value) {
            return forNumber(value);
        }

        public static PassportInfoVersion forNumber(int value) {
            switch (value) {
                case 0:
                    return passportInfoV20190219;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<PassportInfoVersion>
        internalGetValueMap() {
            return internalValueMap;
        }

        @Override
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            if (this == UNRECOGNIZED) {
                throw new IllegalStateException(
                        "Can't get the descriptor of an unrecognized enum value.");
            }
            return getDescriptor().getValues().get(ordinal());
        }

        @Override
        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            return PassportData.getDescriptor().getEnumTypes().get(0);
        }

        public static PassportInfoVersion valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }
    }

    public interface PassportInfoOrBuilder extends
            MessageOrBuilder {

        /**
         * 通行证信息版本
         */
        int getVersionValue();

        /**
         * 通行证信息版本
         */
        PassportInfoVersion getVersion();

        /**
         * 用户（通行证）ID
         */
        ByteString getUserID();

        /**
         * 通行证主密钥
         */
        ByteString getMasterKey();

        /**
         * 通行证私钥
         */
        ByteString getPassportPrivateKey();

        /**
         * 通行证公钥
         */
        ByteString getPassportPublicKey();

        /**
         * 设备 ID
         */
        ByteString getDeviceID();

        /**
         * 设备私钥
         */
        ByteString getDevicePrivateKey();

        /**
         * 设备公钥
         */
        ByteString getDevicePublicKey();

        /**
         * 通行证创建时间戳
         */
        long getCreationTime();
    }

    /**
     * 通行证信息
     */
    public static final class PassportInfo extends
            GeneratedMessageV3 implements
            PassportInfoOrBuilder {
        /**
         * 通行证信息版本
         */
        public static final int VERSION_FIELD_NUMBER = 1;
        /**
         * 用户（通行证）ID
         */
        public static final int USERID_FIELD_NUMBER = 11;
        /**
         * 通行证主密钥
         */
        public static final int MASTERKEY_FIELD_NUMBER = 12;
        /**
         * 通行证私钥
         */
        public static final int PASSPORTPRIVATEKEY_FIELD_NUMBER = 13;
        /**
         * 通行证公钥
         */
        public static final int PASSPORTPUBLICKEY_FIELD_NUMBER = 14;
        /**
         * 设备 ID
         */
        public static final int DEVICEID_FIELD_NUMBER = 21;
        /**
         * 设备私钥
         */
        public static final int DEVICEPRIVATEKEY_FIELD_NUMBER = 22;
        /**
         * 设备公钥
         */
        public static final int DEVICEPUBLICKEY_FIELD_NUMBER = 23;
        /**
         * 通行证创建时间戳
         */
        public static final int CREATIONTIME_FIELD_NUMBER = 24;
        private static final long serialVersionUID = 0L;
        private static final PassportInfo
                DEFAULT_INSTANCE =
                new PassportInfo();
        private static final Parser<PassportInfo>
                PARSER =
                new AbstractParser<PassportInfo>() {
                    @Override
                    public PassportInfo parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new PassportInfo(input, extensionRegistry);
                    }
                };
        private int version_;
        private ByteString userID_;
        private ByteString masterKey_;
        private ByteString passportPrivateKey_;
        private ByteString passportPublicKey_;
        private ByteString deviceID_;
        private ByteString devicePrivateKey_;
        private ByteString devicePublicKey_;
        private long creationTime_;
        private byte memoizedIsInitialized = -1;

        // Use PassportInfo.newBuilder() to construct.
        private PassportInfo(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private PassportInfo() {
            version_ = 0;
            userID_ = ByteString.EMPTY;
            masterKey_ = ByteString.EMPTY;
            passportPrivateKey_ = ByteString.EMPTY;
            passportPublicKey_ = ByteString.EMPTY;
            deviceID_ = ByteString.EMPTY;
            devicePrivateKey_ = ByteString.EMPTY;
            devicePublicKey_ = ByteString.EMPTY;
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new PassportInfo();
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private PassportInfo(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            version_ = input.readEnum();

                            break;
                        }
                        case 90: {
                            userID_ = input.readBytes();

                            break;
                        }
                        case 98: {
                            masterKey_ = input.readBytes();

                            break;
                        }
                        case 106: {
                            passportPrivateKey_ = input.readBytes();

                            break;
                        }
                        case 114: {
                            passportPublicKey_ = input.readBytes();

                            break;
                        }
                        case 170: {
                            deviceID_ = input.readBytes();

                            break;
                        }
                        case 178: {
                            devicePrivateKey_ = input.readBytes();

                            break;
                        }
                        case 186: {
                            devicePublicKey_ = input.readBytes();

                            break;
                        }
                        case 192: {
                            creationTime_ = input.readInt64();

                            break;
                        }
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return PassportData.internal_static_tech_lorvovio_id_guard_PassportInfo_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PassportData.internal_static_tech_lorvovio_id_guard_PassportInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PassportInfo.class,
                            Builder.class);
        }

        @Override
        public int getVersionValue() {
            return version_;
        }

        @Override
        public PassportInfoVersion getVersion() {
            PassportInfoVersion result = PassportInfoVersion.valueOf(version_);
            return result == null ? PassportInfoVersion.UNRECOGNIZED : result;
        }

        @Override
        public ByteString getUserID() {
            return userID_;
        }

        @Override
        public ByteString getMasterKey() {
            return masterKey_;
        }

        @Override
        public ByteString getPassportPrivateKey() {
            return passportPrivateKey_;
        }

        @Override
        public ByteString getPassportPublicKey() {
            return passportPublicKey_;
        }

        @Override
        public ByteString getDeviceID() {
            return deviceID_;
        }

        @Override
        public ByteString getDevicePrivateKey() {
            return devicePrivateKey_;
        }

        @Override
        public ByteString getDevicePublicKey() {
            return devicePublicKey_;
        }

        @Override
        public long getCreationTime() {
            return creationTime_;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (version_ != PassportInfoVersion.passportInfoV20190219.getNumber()) {
                output.writeEnum(1, version_);
            }
            if (!userID_.isEmpty()) {
                output.writeBytes(11, userID_);
            }
            if (!masterKey_.isEmpty()) {
                output.writeBytes(12, masterKey_);
            }
            if (!passportPrivateKey_.isEmpty()) {
                output.writeBytes(13, passportPrivateKey_);
            }
            if (!passportPublicKey_.isEmpty()) {
                output.writeBytes(14, passportPublicKey_);
            }
            if (!deviceID_.isEmpty()) {
                output.writeBytes(21, deviceID_);
            }
            if (!devicePrivateKey_.isEmpty()) {
                output.writeBytes(22, devicePrivateKey_);
            }
            if (!devicePublicKey_.isEmpty()) {
                output.writeBytes(23, devicePublicKey_);
            }
            if (creationTime_ != 0L) {
                output.writeInt64(24, creationTime_);
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (version_ != PassportInfoVersion.passportInfoV20190219.getNumber()) {
                size += CodedOutputStream
                        .computeEnumSize(1, version_);
            }
            if (!userID_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(11, userID_);
            }
            if (!masterKey_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(12, masterKey_);
            }
            if (!passportPrivateKey_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(13, passportPrivateKey_);
            }
            if (!passportPublicKey_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(14, passportPublicKey_);
            }
            if (!deviceID_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(21, deviceID_);
            }
            if (!devicePrivateKey_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(22, devicePrivateKey_);
            }
            if (!devicePublicKey_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(23, devicePublicKey_);
            }
            if (creationTime_ != 0L) {
                size += CodedOutputStream
                        .computeInt64Size(24, creationTime_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PassportInfo)) {
                return super.equals(obj);
            }
            PassportInfo other = (PassportInfo) obj;

            if (version_ != other.version_) {
                return false;
            }
            if (!getUserID()
                    .equals(other.getUserID())) {
                return false;
            }
            if (!getMasterKey()
                    .equals(other.getMasterKey())) {
                return false;
            }
            if (!getPassportPrivateKey()
                    .equals(other.getPassportPrivateKey())) {
                return false;
            }
            if (!getPassportPublicKey()
                    .equals(other.getPassportPublicKey())) {
                return false;
            }
            if (!getDeviceID()
                    .equals(other.getDeviceID())) {
                return false;
            }
            if (!getDevicePrivateKey()
                    .equals(other.getDevicePrivateKey())) {
                return false;
            }
            if (!getDevicePublicKey()
                    .equals(other.getDevicePublicKey())) {
                return false;
            }
            if (getCreationTime()
                    != other.getCreationTime()) {
                return false;
            }
            if (!unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + VERSION_FIELD_NUMBER;
            hash = (53 * hash) + version_;
            hash = (37 * hash) + USERID_FIELD_NUMBER;
            hash = (53 * hash) + getUserID().hashCode();
            hash = (37 * hash) + MASTERKEY_FIELD_NUMBER;
            hash = (53 * hash) + getMasterKey().hashCode();
            hash = (37 * hash) + PASSPORTPRIVATEKEY_FIELD_NUMBER;
            hash = (53 * hash) + getPassportPrivateKey().hashCode();
            hash = (37 * hash) + PASSPORTPUBLICKEY_FIELD_NUMBER;
            hash = (53 * hash) + getPassportPublicKey().hashCode();
            hash = (37 * hash) + DEVICEID_FIELD_NUMBER;
            hash = (53 * hash) + getDeviceID().hashCode();
            hash = (37 * hash) + DEVICEPRIVATEKEY_FIELD_NUMBER;
            hash = (53 * hash) + getDevicePrivateKey().hashCode();
            hash = (37 * hash) + DEVICEPUBLICKEY_FIELD_NUMBER;
            hash = (53 * hash) + getDevicePublicKey().hashCode();
            hash = (37 * hash) + CREATIONTIME_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getCreationTime());
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static PassportInfo parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PassportInfo parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PassportInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PassportInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PassportInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PassportInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PassportInfo parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PassportInfo parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static PassportInfo parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static PassportInfo parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static PassportInfo parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PassportInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(PassportInfo prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder()
                    : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static PassportInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<PassportInfo> parser() {
            return PARSER;
        }

        @Override
        public Parser<PassportInfo> getParserForType() {
            return PARSER;
        }

        @Override
        public PassportInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * 通行证信息
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                PassportInfoOrBuilder {
            private int version_ = 0;
            private ByteString userID_ = ByteString.EMPTY;
            private ByteString masterKey_ = ByteString.EMPTY;
            private ByteString passportPrivateKey_ = ByteString.EMPTY;
            private ByteString passportPublicKey_ = ByteString.EMPTY;
            private ByteString deviceID_ = ByteString.EMPTY;
            private ByteString devicePrivateKey_ = ByteString.EMPTY;
            private ByteString devicePublicKey_ = ByteString.EMPTY;
            private long creationTime_;

            // Construct using PassportData.PassportInfo.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return PassportData.internal_static_tech_lorvovio_id_guard_PassportInfo_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return PassportData.internal_static_tech_lorvovio_id_guard_PassportInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PassportInfo.class,
                                Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                version_ = 0;
                userID_ = ByteString.EMPTY;
                masterKey_ = ByteString.EMPTY;
                passportPrivateKey_ = ByteString.EMPTY;
                passportPublicKey_ = ByteString.EMPTY;
                deviceID_ = ByteString.EMPTY;
                devicePrivateKey_ = ByteString.EMPTY;
                devicePublicKey_ = ByteString.EMPTY;
                creationTime_ = 0L;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return PassportData.internal_static_tech_lorvovio_id_guard_PassportInfo_descriptor;
            }

            @Override
            public PassportInfo getDefaultInstanceForType() {
                return PassportInfo.getDefaultInstance();
            }

            @Override
            public PassportInfo build() {
                PassportInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public PassportInfo buildPartial() {
                PassportInfo result = new PassportInfo(this);
                result.version_ = version_;
                result.userID_ = userID_;
                result.masterKey_ = masterKey_;
                result.passportPrivateKey_ = passportPrivateKey_;
                result.passportPublicKey_ = passportPublicKey_;
                result.deviceID_ = deviceID_;
                result.devicePrivateKey_ = devicePrivateKey_;
                result.devicePublicKey_ = devicePublicKey_;
                result.creationTime_ = creationTime_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof PassportInfo) {
                    return mergeFrom((PassportInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(PassportInfo other) {
                if (other == PassportInfo.getDefaultInstance()) {
                    return this;
                }
                if (other.version_ != 0) {
                    setVersionValue(other.getVersionValue());
                }
                if (other.getUserID() != ByteString.EMPTY) {
                    setUserID(other.getUserID());
                }
                if (other.getMasterKey() != ByteString.EMPTY) {
                    setMasterKey(other.getMasterKey());
                }
                if (other.getPassportPrivateKey() != ByteString.EMPTY) {
                    setPassportPrivateKey(other.getPassportPrivateKey());
                }
                if (other.getPassportPublicKey() != ByteString.EMPTY) {
                    setPassportPublicKey(other.getPassportPublicKey());
                }
                if (other.getDeviceID() != ByteString.EMPTY) {
                    setDeviceID(other.getDeviceID());
                }
                if (other.getDevicePrivateKey() != ByteString.EMPTY) {
                    setDevicePrivateKey(other.getDevicePrivateKey());
                }
                if (other.getDevicePublicKey() != ByteString.EMPTY) {
                    setDevicePublicKey(other.getDevicePublicKey());
                }
                if (other.getCreationTime() != 0L) {
                    setCreationTime(other.getCreationTime());
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                PassportInfo parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (PassportInfo) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public int getVersionValue() {
                return version_;
            }

            public Builder setVersionValue(int value) {
                version_ = value;
                onChanged();
                return this;
            }

            @Override
            public PassportInfoVersion getVersion() {
                PassportInfoVersion result = PassportInfoVersion.valueOf(version_);
                return result == null ? PassportInfoVersion.UNRECOGNIZED : result;
            }

            public Builder setVersion(PassportInfoVersion value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                version_ = value.getNumber();
                onChanged();
                return this;
            }

            public Builder clearVersion() {

                version_ = 0;
                onChanged();
                return this;
            }

            @Override
            public ByteString getUserID() {
                return userID_;
            }

            public Builder setUserID(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                userID_ = value;
                onChanged();
                return this;
            }

            public Builder clearUserID() {

                userID_ = getDefaultInstance().getUserID();
                onChanged();
                return this;
            }

            @Override
            public ByteString getMasterKey() {
                return masterKey_;
            }

            public Builder setMasterKey(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                masterKey_ = value;
                onChanged();
                return this;
            }

            public Builder clearMasterKey() {

                masterKey_ = getDefaultInstance().getMasterKey();
                onChanged();
                return this;
            }

            @Override
            public ByteString getPassportPrivateKey() {
                return passportPrivateKey_;
            }

            public Builder setPassportPrivateKey(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                passportPrivateKey_ = value;
                onChanged();
                return this;
            }

            public Builder clearPassportPrivateKey() {

                passportPrivateKey_ = getDefaultInstance().getPassportPrivateKey();
                onChanged();
                return this;
            }

            @Override
            public ByteString getPassportPublicKey() {
                return passportPublicKey_;
            }

            public Builder setPassportPublicKey(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                passportPublicKey_ = value;
                onChanged();
                return this;
            }

            public Builder clearPassportPublicKey() {

                passportPublicKey_ = getDefaultInstance().getPassportPublicKey();
                onChanged();
                return this;
            }

            @Override
            public ByteString getDeviceID() {
                return deviceID_;
            }

            public Builder setDeviceID(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                deviceID_ = value;
                onChanged();
                return this;
            }

            public Builder clearDeviceID() {

                deviceID_ = getDefaultInstance().getDeviceID();
                onChanged();
                return this;
            }

            @Override
            public ByteString getDevicePrivateKey() {
                return devicePrivateKey_;
            }

            public Builder setDevicePrivateKey(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                devicePrivateKey_ = value;
                onChanged();
                return this;
            }

            public Builder clearDevicePrivateKey() {

                devicePrivateKey_ = getDefaultInstance().getDevicePrivateKey();
                onChanged();
                return this;
            }

            @Override
            public ByteString getDevicePublicKey() {
                return devicePublicKey_;
            }

            public Builder setDevicePublicKey(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                devicePublicKey_ = value;
                onChanged();
                return this;
            }

            public Builder clearDevicePublicKey() {

                devicePublicKey_ = getDefaultInstance().getDevicePublicKey();
                onChanged();
                return this;
            }

            @Override
            public long getCreationTime() {
                return creationTime_;
            }

            public Builder setCreationTime(long value) {

                creationTime_ = value;
                onChanged();
                return this;
            }

            public Builder clearCreationTime() {

                creationTime_ = 0L;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }
}
