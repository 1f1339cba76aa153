package unnamed;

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
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public final class LicenseOuterClass {
   private static Descriptors.FileDescriptor descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{"\n\rlicense.proto\":\n\u0010EncryptedLicense\u0012\u0013\n\u000blicenseData\u0018\u0001 \u0001(\f\u0012\u0011\n\tsignature\u0018\n \u0001(\f\"\u00b0\u0001\n\u000fLicense20190907\u0012\u0011\n\tissueTime\u0018\u0001 \u0001(\u0005\u0012\f\n\u0004user\u0018\u0002 \u0001(\t\u0012\u000f\n\u0007product\u0018\u0004 \u0001(\t\u0012\u0011\n\tlicenseID\u0018\u0005 \u0001(\t\u0012*\n\u0005extra\u0018\u0006 \u0003(\u000b2\u001b.License20190907.ExtraEntry\u001a,\n\nExtraEntry\u0012\u000b\n\u0003key\u0018\u0001 \u0001(\t\u0012\r\n\u0005value\u0018\u0002 \u0001(\t:\u00028\u0001\"@\n\u0007License\u0012 \n\u0007version\u0018\u0001 \u0001(\u000e2\u000f.LicenseVersion\u0012\u0013\n\u000blicenseData\u0018\u0002 \u0001(\f*2\n\u000eLicenseVersion\u0012\u000b\n\u0007unknown\u0010\0\u0012\u0013\n\u000flicense20190907\u0010\u0001b\u0006proto3"},
           new Descriptors.FileDescriptor[0]);
   private static final Descriptors.Descriptor internal_static_EncryptedLicense_descriptor = getDescriptor().getMessageTypes().get(0);
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_EncryptedLicense_fieldAccessorTable;
   private static final Descriptors.Descriptor internal_static_License20190907_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_License20190907_fieldAccessorTable;
   private static final Descriptors.Descriptor internal_static_License20190907_ExtraEntry_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_License20190907_ExtraEntry_fieldAccessorTable;
   private static final Descriptors.Descriptor internal_static_License_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_License_fieldAccessorTable;

   static {
       internal_static_EncryptedLicense_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_EncryptedLicense_descriptor, new String[]{"LicenseData", "Signature"});
       internal_static_License20190907_descriptor = getDescriptor().getMessageTypes().get(1);
       internal_static_License20190907_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_License20190907_descriptor, new String[]{"IssueTime", "User", "Product", "LicenseID", "Extra"});
       internal_static_License20190907_ExtraEntry_descriptor = internal_static_License20190907_descriptor.getNestedTypes().get(0);
       internal_static_License20190907_ExtraEntry_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_License20190907_ExtraEntry_descriptor, new String[]{"Key", "Value"});
       internal_static_License_descriptor = getDescriptor().getMessageTypes().get(2);
       internal_static_License_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_License_descriptor, new String[]{"Version", "LicenseData"});
   }

   private LicenseOuterClass() {
   }

   public static void registerAllExtensions(ExtensionRegistry registry) {
       registerAllExtensions((ExtensionRegistryLite) registry);
   }

   public static Descriptors.FileDescriptor getDescriptor() {
       return descriptor;
   }

   public static void registerAllExtensions(ExtensionRegistryLite registry) {
   }

    public static enum LicenseVersion implements ProtocolMessageEnum {
        unknown(0),
        license20190907(1),
        UNRECOGNIZED(-1);

        public static final int license20190907_VALUE = 1;
        public static final int unknown_VALUE = 0;
        private static final Internal.EnumLiteMap<LicenseVersion> internalValueMap = new Internal.EnumLiteMap<LicenseVersion>() {
            public LicenseVersion findValueByNumber(int number) {
                return LicenseVersion.forNumber(number);
            }
        };
        private static final LicenseVersion[] VALUES = values();
        private final int value;

        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            } else {
                return this.value;
            }
        }

        @Deprecated
        public static LicenseVersion valueOf(int value) {
            return forNumber(value);
        }

        public static LicenseVersion forNumber(int value) {
            switch(value) {
                case 0:
                    return unknown;
                case 1:
                    return license20190907;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<LicenseVersion> internalGetValueMap() {
            return internalValueMap;
        }

        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            if (this == UNRECOGNIZED) {
                throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
            } else {
                return getDescriptor().getValues().get(this.ordinal());
            }
        }

        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            return LicenseOuterClass.getDescriptor().getEnumTypes().get(0);
        }

        public static LicenseVersion valueOf(Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            } else {
                return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
            }
        }

        private LicenseVersion(int value) {
            this.value = value;
        }

    }

    public interface LicenseOrBuilder extends MessageOrBuilder {
        int getVersionValue();

        LicenseVersion getVersion();

        ByteString getLicenseData();
    }

    public interface License20190907OrBuilder extends MessageOrBuilder {
        int getIssueTime();

        String getUser();

        ByteString getUserBytes();

        String getProduct();

        ByteString getProductBytes();

        String getLicenseID();

        ByteString getLicenseIDBytes();

        int getExtraCount();

        boolean containsExtra(String key);

        @Deprecated
        Map<String, String> getExtra();

        Map<String, String> getExtraMap();

        String getExtraOrDefault(String key, String defaultValue);

        String getExtraOrThrow(String key);
    }

    public static final class License20190907 extends GeneratedMessageV3 implements License20190907OrBuilder {
        private static final long serialVersionUID = 0L;
        public static final int ISSUETIME_FIELD_NUMBER = 1;
        private int issueTime_;
        public static final int USER_FIELD_NUMBER = 2;
        private volatile Object user_;
        public static final int PRODUCT_FIELD_NUMBER = 4;
        private volatile Object product_;
        public static final int LICENSEID_FIELD_NUMBER = 5;
        private volatile Object licenseID_;
        public static final int EXTRA_FIELD_NUMBER = 6;
        private MapField<String, String> extra_;
        private byte memoizedIsInitialized;
        private static final License20190907 DEFAULT_INSTANCE = new License20190907();
        private static final Parser<License20190907> PARSER = new AbstractParser<License20190907>() {
            public License20190907 parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new License20190907(input, extensionRegistry);
            }
        };

        private License20190907(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
        }

        private License20190907() {
            this.memoizedIsInitialized = -1;
            this.user_ = "";
            this.product_ = "";
            this.licenseID_ = "";
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new License20190907();
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private License20190907(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            } else {
                int mutable_bitField0_ = 0;
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

                try {
                    boolean done = false;
                    while(!done) {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.issueTime_ = input.readInt32();
                                break;
                            case 18:
                                this.user_ = input.readStringRequireUtf8();
                                break;
                            case 34:
                                this.product_ = input.readStringRequireUtf8();
                                break;
                            case 42:
                                this.licenseID_ = input.readStringRequireUtf8();
                                break;
                            case 50:
                                if ((mutable_bitField0_ & 1) == 0) {
                                    this.extra_ = MapField.newMapField(License20190907.ExtraDefaultEntryHolder.defaultEntry);
                                    mutable_bitField0_ |= 1;
                                }

                                MapEntry<String, String> extra__ = input.readMessage(License20190907.ExtraDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
                                this.extra_.getMutableMap().put(extra__.getKey(), extra__.getValue());
                                break;
                            default:
                                if (this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    break;
                                }

                                done = true;
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                }

            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return LicenseOuterClass.internal_static_License20190907_descriptor;
        }

        protected MapField internalGetMapField(int number) {
            switch(number) {
                case 6:
                    return this.internalGetExtra();
                default:
                    throw new RuntimeException("Invalid map field number: " + number);
            }
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return LicenseOuterClass.internal_static_License20190907_fieldAccessorTable.ensureFieldAccessorsInitialized(License20190907.class, License20190907.Builder.class);
        }

        public int getIssueTime() {
            return this.issueTime_;
        }

        public String getUser() {
            Object ref = this.user_;
            if (ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bs = (ByteString)ref;
                String s = bs.toStringUtf8();
                this.user_ = s;
                return s;
            }
        }

        public ByteString getUserBytes() {
            Object ref = this.user_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String)ref);
                this.user_ = b;
                return b;
            } else {
                return (ByteString)ref;
            }
        }

        public String getProduct() {
            Object ref = this.product_;
            if (ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bs = (ByteString)ref;
                String s = bs.toStringUtf8();
                this.product_ = s;
                return s;
            }
        }

        public ByteString getProductBytes() {
            Object ref = this.product_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String)ref);
                this.product_ = b;
                return b;
            } else {
                return (ByteString)ref;
            }
        }

        public String getLicenseID() {
            Object ref = this.licenseID_;
            if (ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bs = (ByteString)ref;
                String s = bs.toStringUtf8();
                this.licenseID_ = s;
                return s;
            }
        }

        public ByteString getLicenseIDBytes() {
            Object ref = this.licenseID_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String)ref);
                this.licenseID_ = b;
                return b;
            } else {
                return (ByteString)ref;
            }
        }

        private MapField<String, String> internalGetExtra() {
            return this.extra_ == null ? MapField.emptyMapField(License20190907.ExtraDefaultEntryHolder.defaultEntry) : this.extra_;
        }

        public int getExtraCount() {
            return this.internalGetExtra().getMap().size();
        }

        public boolean containsExtra(String key) {
            if (key == null) {
                throw new NullPointerException();
            } else {
                return this.internalGetExtra().getMap().containsKey(key);
            }
        }

        @Deprecated
        public Map<String, String> getExtra() {
            return this.getExtraMap();
        }

        public Map<String, String> getExtraMap() {
            return this.internalGetExtra().getMap();
        }

        public String getExtraOrDefault(String key, String defaultValue) {
            if (key == null) {
                throw new NullPointerException();
            } else {
                Map<String, String> map = this.internalGetExtra().getMap();
                return map.containsKey(key) ? map.get(key) : defaultValue;
            }
        }

        public String getExtraOrThrow(String key) {
            if (key == null) {
                throw new NullPointerException();
            } else {
                Map<String, String> map = this.internalGetExtra().getMap();
                if (!map.containsKey(key)) {
                    throw new IllegalArgumentException();
                } else {
                    return map.get(key);
                }
            }
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (this.issueTime_ != 0) {
                output.writeInt32(1, this.issueTime_);
            }

            if (!this.getUserBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 2, this.user_);
            }

            if (!this.getProductBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 4, this.product_);
            }

            if (!this.getLicenseIDBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 5, this.licenseID_);
            }

            GeneratedMessageV3.serializeStringMapTo(output, this.internalGetExtra(), License20190907.ExtraDefaultEntryHolder.defaultEntry, 6);
            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if (this.issueTime_ != 0) {
                    size += CodedOutputStream.computeInt32Size(1, this.issueTime_);
                }

                if (!this.getUserBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(2, this.user_);
                }

                if (!this.getProductBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(4, this.product_);
                }

                if (!this.getLicenseIDBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(5, this.licenseID_);
                }

                for (Map.Entry<String, String> entry : this.internalGetExtra().getMap().entrySet()) {
                    size += CodedOutputStream.computeMessageSize(6, License20190907.ExtraDefaultEntryHolder.defaultEntry.newBuilderForType().setKey(entry.getKey()).setValue(entry.getValue()).build());
                }

                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof License20190907)) {
                return super.equals(obj);
            } else {
                License20190907 other = (License20190907)obj;
                if (this.getIssueTime() != other.getIssueTime()) {
                    return false;
                } else if (!this.getUser().equals(other.getUser())) {
                    return false;
                } else if (!this.getProduct().equals(other.getProduct())) {
                    return false;
                } else if (!this.getLicenseID().equals(other.getLicenseID())) {
                    return false;
                } else if (!this.internalGetExtra().equals(other.internalGetExtra())) {
                    return false;
                } else {
                    return this.unknownFields.equals(other.unknownFields);
                }
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = hash * 19 + getDescriptor().hashCode();
                hash = hash * 37 + 1;
                hash = hash * 53 + this.getIssueTime();
                hash = hash * 37 + 2;
                hash = hash * 53 + this.getUser().hashCode();
                hash = hash * 37 + 4;
                hash = hash * 53 + this.getProduct().hashCode();
                hash = hash * 37 + 5;
                hash = hash * 53 + this.getLicenseID().hashCode();
                if (!this.internalGetExtra().getMap().isEmpty()) {
                    hash = hash * 37 + 6;
                    hash = hash * 53 + this.internalGetExtra().hashCode();
                }

                hash = hash * 29 + this.unknownFields.hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public static License20190907 parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static License20190907 parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static License20190907 parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static License20190907 parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static License20190907 parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static License20190907 parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static License20190907 parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static License20190907 parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static License20190907 parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static License20190907 parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static License20190907 parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static License20190907 parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public License20190907.Builder newBuilderForType() {
            return newBuilder();
        }

        public static License20190907.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static License20190907.Builder newBuilder(License20190907 prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public License20190907.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new License20190907.Builder() : (new License20190907.Builder()).mergeFrom(this);
        }

        protected License20190907.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            License20190907.Builder builder = new License20190907.Builder(parent);
            return builder;
        }

        public static License20190907 getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<License20190907> parser() {
            return PARSER;
        }

        public Parser<License20190907> getParserForType() {
            return PARSER;
        }

        public License20190907 getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        private static final class ExtraDefaultEntryHolder {
            static final MapEntry<String, String> defaultEntry;

            static {
                defaultEntry = MapEntry.newDefaultInstance(LicenseOuterClass.internal_static_License20190907_ExtraEntry_descriptor, WireFormat.FieldType.STRING, "", WireFormat.FieldType.STRING, "");
            }
        }

        public static final class Builder extends GeneratedMessageV3.Builder<License20190907.Builder> implements License20190907OrBuilder {
            private int bitField0_;
            private int issueTime_;
            private Object user_;
            private Object product_;
            private Object licenseID_;
            private MapField<String, String> extra_;

            public static final Descriptors.Descriptor getDescriptor() {
                return LicenseOuterClass.internal_static_License20190907_descriptor;
            }

            protected MapField internalGetMapField(int number) {
                switch(number) {
                    case 6:
                        return this.internalGetExtra();
                    default:
                        throw new RuntimeException("Invalid map field number: " + number);
                }
            }

            protected MapField internalGetMutableMapField(int number) {
                switch(number) {
                    case 6:
                        return this.internalGetMutableExtra();
                    default:
                        throw new RuntimeException("Invalid map field number: " + number);
                }
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return LicenseOuterClass.internal_static_License20190907_fieldAccessorTable.ensureFieldAccessorsInitialized(License20190907.class, License20190907.Builder.class);
            }

            private Builder() {
                this.user_ = "";
                this.product_ = "";
                this.licenseID_ = "";
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.user_ = "";
                this.product_ = "";
                this.licenseID_ = "";
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (License20190907.alwaysUseFieldBuilders) {
                }

            }

            public License20190907.Builder clear() {
                super.clear();
                this.issueTime_ = 0;
                this.user_ = "";
                this.product_ = "";
                this.licenseID_ = "";
                this.internalGetMutableExtra().clear();
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return LicenseOuterClass.internal_static_License20190907_descriptor;
            }

            public License20190907 getDefaultInstanceForType() {
                return License20190907.getDefaultInstance();
            }

            public License20190907 build() {
                License20190907 result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public License20190907 buildPartial() {
                License20190907 result = new License20190907(this);
                result.issueTime_ = this.issueTime_;
                result.user_ = this.user_;
                result.product_ = this.product_;
                result.licenseID_ = this.licenseID_;
                result.extra_ = this.internalGetExtra();
                result.extra_.makeImmutable();
                this.onBuilt();
                return result;
            }

            public License20190907.Builder clone() {
                return super.clone();
            }

            public License20190907.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public License20190907.Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public License20190907.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public License20190907.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public License20190907.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public License20190907.Builder mergeFrom(Message other) {
                if (other instanceof License20190907) {
                    return this.mergeFrom((License20190907)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public License20190907.Builder mergeFrom(License20190907 other) {
                if (other == License20190907.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.getIssueTime() != 0) {
                        this.setIssueTime(other.getIssueTime());
                    }

                    if (!other.getUser().isEmpty()) {
                        this.user_ = other.user_;
                        this.onChanged();
                    }

                    if (!other.getProduct().isEmpty()) {
                        this.product_ = other.product_;
                        this.onChanged();
                    }

                    if (!other.getLicenseID().isEmpty()) {
                        this.licenseID_ = other.licenseID_;
                        this.onChanged();
                    }

                    this.internalGetMutableExtra().mergeFrom(other.internalGetExtra());
                    this.mergeUnknownFields(other.unknownFields);
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                return true;
            }

            public License20190907.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                License20190907 parsedMessage = null;

                try {
                    parsedMessage = License20190907.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (License20190907)e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public int getIssueTime() {
                return this.issueTime_;
            }

            public License20190907.Builder setIssueTime(int value) {
                this.issueTime_ = value;
                this.onChanged();
                return this;
            }

            public License20190907.Builder clearIssueTime() {
                this.issueTime_ = 0;
                this.onChanged();
                return this;
            }

            public String getUser() {
                Object ref = this.user_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString)ref;
                    String s = bs.toStringUtf8();
                    this.user_ = s;
                    return s;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getUserBytes() {
                Object ref = this.user_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String)ref);
                    this.user_ = b;
                    return b;
                } else {
                    return (ByteString)ref;
                }
            }

            public License20190907.Builder setUser(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.user_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public License20190907.Builder clearUser() {
                this.user_ = License20190907.getDefaultInstance().getUser();
                this.onChanged();
                return this;
            }

            public License20190907.Builder setUserBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    checkByteStringIsUtf8(value);
                    this.user_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public String getProduct() {
                Object ref = this.product_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString)ref;
                    String s = bs.toStringUtf8();
                    this.product_ = s;
                    return s;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getProductBytes() {
                Object ref = this.product_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String)ref);
                    this.product_ = b;
                    return b;
                } else {
                    return (ByteString)ref;
                }
            }

            public License20190907.Builder setProduct(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.product_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public License20190907.Builder clearProduct() {
                this.product_ = License20190907.getDefaultInstance().getProduct();
                this.onChanged();
                return this;
            }

            public License20190907.Builder setProductBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    checkByteStringIsUtf8(value);
                    this.product_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public String getLicenseID() {
                Object ref = this.licenseID_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString)ref;
                    String s = bs.toStringUtf8();
                    this.licenseID_ = s;
                    return s;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getLicenseIDBytes() {
                Object ref = this.licenseID_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String)ref);
                    this.licenseID_ = b;
                    return b;
                } else {
                    return (ByteString)ref;
                }
            }

            public License20190907.Builder setLicenseID(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.licenseID_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public License20190907.Builder clearLicenseID() {
                this.licenseID_ = License20190907.getDefaultInstance().getLicenseID();
                this.onChanged();
                return this;
            }

            public License20190907.Builder setLicenseIDBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    checkByteStringIsUtf8(value);
                    this.licenseID_ = value;
                    this.onChanged();
                    return this;
                }
            }

            private MapField<String, String> internalGetExtra() {
                return this.extra_ == null ? MapField.emptyMapField(License20190907.ExtraDefaultEntryHolder.defaultEntry) : this.extra_;
            }

            private MapField<String, String> internalGetMutableExtra() {
                this.onChanged();
                if (this.extra_ == null) {
                    this.extra_ = MapField.newMapField(License20190907.ExtraDefaultEntryHolder.defaultEntry);
                }

                if (!this.extra_.isMutable()) {
                    this.extra_ = this.extra_.copy();
                }

                return this.extra_;
            }

            public int getExtraCount() {
                return this.internalGetExtra().getMap().size();
            }

            public boolean containsExtra(String key) {
                if (key == null) {
                    throw new NullPointerException();
                } else {
                    return this.internalGetExtra().getMap().containsKey(key);
                }
            }

            @Deprecated
            public Map<String, String> getExtra() {
                return this.getExtraMap();
            }

            public Map<String, String> getExtraMap() {
                return this.internalGetExtra().getMap();
            }

            public String getExtraOrDefault(String key, String defaultValue) {
                if (key == null) {
                    throw new NullPointerException();
                } else {
                    Map<String, String> map = this.internalGetExtra().getMap();
                    return map.containsKey(key) ? map.get(key) : defaultValue;
                }
            }

            public String getExtraOrThrow(String key) {
                if (key == null) {
                    throw new NullPointerException();
                } else {
                    Map<String, String> map = this.internalGetExtra().getMap();
                    if (!map.containsKey(key)) {
                        throw new IllegalArgumentException();
                    } else {
                        return map.get(key);
                    }
                }
            }

            public License20190907.Builder clearExtra() {
                this.internalGetMutableExtra().getMutableMap().clear();
                return this;
            }

            public License20190907.Builder removeExtra(String key) {
                if (key == null) {
                    throw new NullPointerException();
                } else {
                    this.internalGetMutableExtra().getMutableMap().remove(key);
                    return this;
                }
            }

            @Deprecated
            public Map<String, String> getMutableExtra() {
                return this.internalGetMutableExtra().getMutableMap();
            }

            public License20190907.Builder putExtra(String key, String value) {
                if (key == null) {
                    throw new NullPointerException();
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.internalGetMutableExtra().getMutableMap().put(key, value);
                    return this;
                }
            }

            public License20190907.Builder putAllExtra(Map<String, String> values) {
                this.internalGetMutableExtra().getMutableMap().putAll(values);
                return this;
            }

            public final License20190907.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final License20190907.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public static final class License extends GeneratedMessageV3 implements LicenseOrBuilder {
        private static final long serialVersionUID = 0L;
        public static final int VERSION_FIELD_NUMBER = 1;
        private int version_;
        public static final int LICENSEDATA_FIELD_NUMBER = 2;
        private ByteString licenseData_;
        private byte memoizedIsInitialized;
        private static final License DEFAULT_INSTANCE = new License();
        private static final Parser<License> PARSER = new AbstractParser<License>() {
            public License parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new License(input, extensionRegistry);
            }
        };

        private License(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
        }

        private License() {
            this.memoizedIsInitialized = -1;
            this.version_ = 0;
            this.licenseData_ = ByteString.EMPTY;
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new License();
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private License(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            } else {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

                try {
                    boolean done = false;
                    while(!done) {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.version_ = input.readEnum();
                                break;
                            case 18:
                                this.licenseData_ = input.readBytes();
                                break;
                            default:
                                if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                }

            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return LicenseOuterClass.internal_static_License_descriptor;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return LicenseOuterClass.internal_static_License_fieldAccessorTable.ensureFieldAccessorsInitialized(License.class, License.Builder.class);
        }

        public int getVersionValue() {
            return this.version_;
        }

        public LicenseVersion getVersion() {
            LicenseVersion result = LicenseVersion.valueOf(this.version_);
            return result == null ? LicenseVersion.UNRECOGNIZED : result;
        }

        public ByteString getLicenseData() {
            return this.licenseData_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (this.version_ != LicenseVersion.unknown.getNumber()) {
                output.writeEnum(1, this.version_);
            }

            if (!this.licenseData_.isEmpty()) {
                output.writeBytes(2, this.licenseData_);
            }

            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if (this.version_ != LicenseVersion.unknown.getNumber()) {
                    size += CodedOutputStream.computeEnumSize(1, this.version_);
                }

                if (!this.licenseData_.isEmpty()) {
                    size += CodedOutputStream.computeBytesSize(2, this.licenseData_);
                }

                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof License)) {
                return super.equals(obj);
            } else {
                License other = (License)obj;
                if (this.version_ != other.version_) {
                    return false;
                } else if (!this.getLicenseData().equals(other.getLicenseData())) {
                    return false;
                } else {
                    return this.unknownFields.equals(other.unknownFields);
                }
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = hash * 19 + getDescriptor().hashCode();
                hash = hash * 37 + 1;
                hash = hash * 53 + this.version_;
                hash = hash * 37 + 2;
                hash = hash * 53 + this.getLicenseData().hashCode();
                hash = hash * 29 + this.unknownFields.hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public static License parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static License parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static License parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static License parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static License parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static License parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static License parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static License parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static License parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static License parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static License parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static License parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public License.Builder newBuilderForType() {
            return newBuilder();
        }

        public static License.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static License.Builder newBuilder(License prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public License.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new License.Builder() : (new License.Builder()).mergeFrom(this);
        }

        protected License.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            License.Builder builder = new License.Builder(parent);
            return builder;
        }

        public static License getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<License> parser() {
            return PARSER;
        }

        public Parser<License> getParserForType() {
            return PARSER;
        }

        public License getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<License.Builder> implements LicenseOrBuilder {
            private int version_;
            private ByteString licenseData_;

            public static final Descriptors.Descriptor getDescriptor() {
                return LicenseOuterClass.internal_static_License_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return LicenseOuterClass.internal_static_License_fieldAccessorTable.ensureFieldAccessorsInitialized(License.class, License.Builder.class);
            }

            private Builder() {
                this.version_ = 0;
                this.licenseData_ = ByteString.EMPTY;
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.version_ = 0;
                this.licenseData_ = ByteString.EMPTY;
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (License.alwaysUseFieldBuilders) {
                }

            }

            public License.Builder clear() {
                super.clear();
                this.version_ = 0;
                this.licenseData_ = ByteString.EMPTY;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return LicenseOuterClass.internal_static_License_descriptor;
            }

            public License getDefaultInstanceForType() {
                return License.getDefaultInstance();
            }

            public License build() {
                License result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public License buildPartial() {
                License result = new License(this);
                result.version_ = this.version_;
                result.licenseData_ = this.licenseData_;
                this.onBuilt();
                return result;
            }

            public License.Builder clone() {
                return super.clone();
            }

            public License.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public License.Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public License.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public License.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public License.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public License.Builder mergeFrom(Message other) {
                if (other instanceof License) {
                    return this.mergeFrom((License)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public License.Builder mergeFrom(License other) {
                if (other == License.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.version_ != 0) {
                        this.setVersionValue(other.getVersionValue());
                    }

                    if (other.getLicenseData() != ByteString.EMPTY) {
                        this.setLicenseData(other.getLicenseData());
                    }

                    this.mergeUnknownFields(other.unknownFields);
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                return true;
            }

            public License.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                License parsedMessage = null;

                try {
                    parsedMessage = License.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (License)e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public int getVersionValue() {
                return this.version_;
            }

            public License.Builder setVersionValue(int value) {
                this.version_ = value;
                this.onChanged();
                return this;
            }

            public LicenseVersion getVersion() {
                LicenseVersion result = LicenseVersion.valueOf(this.version_);
                return result == null ? LicenseVersion.UNRECOGNIZED : result;
            }

            public License.Builder setVersion(LicenseVersion value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.version_ = value.getNumber();
                    this.onChanged();
                    return this;
                }
            }

            public License.Builder clearVersion() {
                this.version_ = 0;
                this.onChanged();
                return this;
            }

            public ByteString getLicenseData() {
                return this.licenseData_;
            }

            public License.Builder setLicenseData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.licenseData_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public License.Builder clearLicenseData() {
                this.licenseData_ = License.getDefaultInstance().getLicenseData();
                this.onChanged();
                return this;
            }

            public final License.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final License.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public interface EncryptedLicenseOrBuilder extends MessageOrBuilder {
        ByteString getLicenseData();

        ByteString getSignature();
    }

    public static final class EncryptedLicense extends GeneratedMessageV3 implements EncryptedLicenseOrBuilder {
        private static final long serialVersionUID = 0L;
        public static final int LICENSEDATA_FIELD_NUMBER = 1;
        private ByteString licenseData_;
        public static final int SIGNATURE_FIELD_NUMBER = 10;
        private ByteString signature_;
        private byte memoizedIsInitialized;
        private static final EncryptedLicense DEFAULT_INSTANCE = new EncryptedLicense();
        private static final Parser<EncryptedLicense> PARSER = new AbstractParser<EncryptedLicense>() {
            public EncryptedLicense parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new EncryptedLicense(input, extensionRegistry);
            }
        };

        private EncryptedLicense(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
        }

        private EncryptedLicense() {
            this.memoizedIsInitialized = -1;
            this.licenseData_ = ByteString.EMPTY;
            this.signature_ = ByteString.EMPTY;
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new EncryptedLicense();
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private EncryptedLicense(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            } else {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

                try {
                    boolean done = false;
                    while(!done) {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                this.licenseData_ = input.readBytes();
                                break;
                            case 82:
                                this.signature_ = input.readBytes();
                                break;
                            default:
                                if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                }

            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return LicenseOuterClass.internal_static_EncryptedLicense_descriptor;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return LicenseOuterClass.internal_static_EncryptedLicense_fieldAccessorTable.ensureFieldAccessorsInitialized(EncryptedLicense.class, EncryptedLicense.Builder.class);
        }

        public ByteString getLicenseData() {
            return this.licenseData_;
        }

        public ByteString getSignature() {
            return this.signature_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.licenseData_.isEmpty()) {
                output.writeBytes(1, this.licenseData_);
            }

            if (!this.signature_.isEmpty()) {
                output.writeBytes(10, this.signature_);
            }

            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if (!this.licenseData_.isEmpty()) {
                    size += CodedOutputStream.computeBytesSize(1, this.licenseData_);
                }

                if (!this.signature_.isEmpty()) {
                    size += CodedOutputStream.computeBytesSize(10, this.signature_);
                }

                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof EncryptedLicense)) {
                return super.equals(obj);
            } else {
                EncryptedLicense other = (EncryptedLicense)obj;
                if (!this.getLicenseData().equals(other.getLicenseData())) {
                    return false;
                } else if (!this.getSignature().equals(other.getSignature())) {
                    return false;
                } else {
                    return this.unknownFields.equals(other.unknownFields);
                }
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = hash * 19 + getDescriptor().hashCode();
                hash = hash * 37 + 1;
                hash = hash * 53 + this.getLicenseData().hashCode();
                hash = hash * 37 + 10;
                hash = hash * 53 + this.getSignature().hashCode();
                hash = hash * 29 + this.unknownFields.hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public static EncryptedLicense parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static EncryptedLicense parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static EncryptedLicense parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static EncryptedLicense parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static EncryptedLicense parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static EncryptedLicense parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static EncryptedLicense parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static EncryptedLicense parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static EncryptedLicense parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static EncryptedLicense parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static EncryptedLicense parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static EncryptedLicense parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public EncryptedLicense.Builder newBuilderForType() {
            return newBuilder();
        }

        public static EncryptedLicense.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static EncryptedLicense.Builder newBuilder(EncryptedLicense prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public EncryptedLicense.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new EncryptedLicense.Builder() : (new EncryptedLicense.Builder()).mergeFrom(this);
        }

        protected EncryptedLicense.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            EncryptedLicense.Builder builder = new EncryptedLicense.Builder(parent);
            return builder;
        }

        public static EncryptedLicense getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<EncryptedLicense> parser() {
            return PARSER;
        }

        public Parser<EncryptedLicense> getParserForType() {
            return PARSER;
        }

        public EncryptedLicense getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<EncryptedLicense.Builder> implements EncryptedLicenseOrBuilder {
            private ByteString licenseData_;
            private ByteString signature_;

            public static final Descriptors.Descriptor getDescriptor() {
                return LicenseOuterClass.internal_static_EncryptedLicense_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return LicenseOuterClass.internal_static_EncryptedLicense_fieldAccessorTable.ensureFieldAccessorsInitialized(EncryptedLicense.class, EncryptedLicense.Builder.class);
            }

            private Builder() {
                this.licenseData_ = ByteString.EMPTY;
                this.signature_ = ByteString.EMPTY;
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.licenseData_ = ByteString.EMPTY;
                this.signature_ = ByteString.EMPTY;
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (EncryptedLicense.alwaysUseFieldBuilders) {
                }

            }

            public EncryptedLicense.Builder clear() {
                super.clear();
                this.licenseData_ = ByteString.EMPTY;
                this.signature_ = ByteString.EMPTY;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return LicenseOuterClass.internal_static_EncryptedLicense_descriptor;
            }

            public EncryptedLicense getDefaultInstanceForType() {
                return EncryptedLicense.getDefaultInstance();
            }

            public EncryptedLicense build() {
                EncryptedLicense result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public EncryptedLicense buildPartial() {
                EncryptedLicense result = new EncryptedLicense(this);
                result.licenseData_ = this.licenseData_;
                result.signature_ = this.signature_;
                this.onBuilt();
                return result;
            }

            public EncryptedLicense.Builder clone() {
                return super.clone();
            }

            public EncryptedLicense.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public EncryptedLicense.Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public EncryptedLicense.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public EncryptedLicense.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public EncryptedLicense.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public EncryptedLicense.Builder mergeFrom(Message other) {
                if (other instanceof EncryptedLicense) {
                    return this.mergeFrom((EncryptedLicense)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public EncryptedLicense.Builder mergeFrom(EncryptedLicense other) {
                if (other == EncryptedLicense.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.getLicenseData() != ByteString.EMPTY) {
                        this.setLicenseData(other.getLicenseData());
                    }

                    if (other.getSignature() != ByteString.EMPTY) {
                        this.setSignature(other.getSignature());
                    }

                    this.mergeUnknownFields(other.unknownFields);
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                return true;
            }

            public EncryptedLicense.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                EncryptedLicense parsedMessage = null;

                try {
                    parsedMessage = EncryptedLicense.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (EncryptedLicense)e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public ByteString getLicenseData() {
                return this.licenseData_;
            }

            public EncryptedLicense.Builder setLicenseData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.licenseData_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public EncryptedLicense.Builder clearLicenseData() {
                this.licenseData_ = EncryptedLicense.getDefaultInstance().getLicenseData();
                this.onChanged();
                return this;
            }

            public ByteString getSignature() {
                return this.signature_;
            }

            public EncryptedLicense.Builder setSignature(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.signature_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public EncryptedLicense.Builder clearSignature() {
                this.signature_ = EncryptedLicense.getDefaultInstance().getSignature();
                this.onChanged();
                return this;
            }

            public final EncryptedLicense.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final EncryptedLicense.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }
}
