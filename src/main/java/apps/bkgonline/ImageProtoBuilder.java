/*
 * Builds ImageProto messages by setting the payload, MIME type and format on a working instance.
 * Each setter returns the builder so that calls can be chained.
 */
package apps.bkgonline;

public final class ImageProtoBuilder extends MessageBuilderBase implements MessageLite {
  public ImageProtoBuilder() {
    super(ImageProto.getDefaultInstance());
  }

  public final ImageProtoBuilder setPayload(ImagePayload payload) {
    // When isBuilt is set, copyOnWrite runs and the flag is cleared before the write, so the copy
    // step runs once after each build.
    if (this.isBuilt) {
      this.copyOnWrite();
      this.isBuilt = false;
    }
    ImageProto.setPayloadValue((ImageProto) this.instance, payload);
    return this;
  }

  public final ImageProtoBuilder setMimeType(String mime) {
    if (this.isBuilt) {
      this.copyOnWrite();
      this.isBuilt = false;
    }
    ImageProto.setMimeTypeValue((ImageProto) this.instance, mime);
    return this;
  }

  public final ImageProtoBuilder setFormat(int i) {
    if (this.isBuilt) {
      this.copyOnWrite();
      this.isBuilt = false;
    }
    ImageProto.setFormatValue((ImageProto) this.instance, i);
    return this;
  }

  /**
   * The ProtoSeed argument is ignored, so this constructor does the same as the no-argument one.
   */
  public ImageProtoBuilder(ProtoSeed protoSeed) {
    super(ImageProto.getDefaultInstance());
  }
}
