package http;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Supplies the request body for an HTTP request.
 */
public abstract class RequestBody {
  /**
   * Returns the Content-Type header for this body. Returns null if the
   * content-type is unknown.
   */
  public abstract MediaType contentType();

  /**
   * Returns the Content-Length header for this body, or -1 if the length of
   * this body is not known before it is written.
   */
  public long contentLength() throws IOException {
    // -1 means unknown length, which a subclass can override when it knows the size beforehand.
    return -1;
  }

  /**
   * Writes the body of this request to {@code sink}.
   */
  public abstract void writeTo(BufferedSink sink) throws IOException;

  /**
   * Returns a new request body that transmits {@code content}. If the content
   * type has no charset, UTF-8 is used and added to the content type.
   */
  public static RequestBody create(MediaType contentType, String content) {
    Charset charset = Util.UTF_8;
    if (contentType != null) {
      charset = contentType.charset();
      if (charset == null) {
        charset = Util.UTF_8;
        // For example, "text/plain" becomes "text/plain; charset=utf-8", so the header states the
        // encoding actually used.
        contentType = MediaType.parse(contentType + "; charset=utf-8");
      }
    }
    // With a null content type, UTF-8 is used and no type is sent.
    return create(contentType, content.getBytes(charset));
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody create(final MediaType contentType, final ByteString content) {
    return new RequestBody() {
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() throws IOException {
        return content.size();
      }

      @Override public void writeTo(BufferedSink sink) throws IOException {
        sink.write(content);
      }
    };
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody create(final MediaType contentType, final byte[] content) {
    return create(contentType, content, 0, content.length);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody create(final MediaType contentType, final byte[] content,
      final int offset, final int byteCount) {
    // Offset and count are checked now, before being captured. The array is held by reference, so
    // later changes to it are what gets written.
    if (content == null) throw new NullPointerException("content == null");
    Util.checkOffsetAndCount(content.length, offset, byteCount);
    return new RequestBody() {
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        return byteCount;
      }

      @Override public void writeTo(BufferedSink sink) throws IOException {
        sink.write(content, offset, byteCount);
      }
    };
  }

    /** Returns a new request body that transmits the content of {@code file}. */
    public static RequestBody create(final MediaType contentType, final File file) {
        if (file == null) throw new NullPointerException("content == null");

        return new RequestBody() {
            @Override public MediaType contentType() {
                return contentType;
            }

            @Override public long contentLength() {
                // Read on every call, so this reflects the file at that moment rather than at
                // creation.
                return file.length();
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    // A fresh source is opened on each write, so the body can be written more than
                    // once. It is closed even if writing fails.
                    source = Okio.source(file);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }
}
