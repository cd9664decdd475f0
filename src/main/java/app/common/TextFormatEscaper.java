package app.common;

/** Escapes the bytes of a byte string for text output. */
public abstract class TextFormatEscaper {

  /**
   * Escapes every byte, so the output is never shorter than the input. An empty byte string gives
   * "".
   */
  public static String escapeBytes(com.google.protobuf.ByteString byteString) {
    // The capacity is the byte count. Escaped bytes take two or four characters, so the builder
    // can grow past it.
    StringBuilder builder = new StringBuilder(byteString.size());
    for (int i = 0; i < byteString.size(); i++) {
      // Our C escaping utility expects bytes into a char, so we convert by value
      // instead of trying to preserve "signedness"
      byte b = byteString.byteAt(i);
      switch (b) {
        case 0x07:
          builder.append("\\a");
          break;
        case '\b':
          builder.append("\\b");
          break;
        case '\f':
          builder.append("\\f");
          break;
        case '\n':
          builder.append("\\n");
          break;
        case '\r':
          builder.append("\\r");
          break;
        case '\t':
          builder.append("\\t");
          break;
        case 0x0b:
          builder.append("\\v");
          break;
        case '\\':
          builder.append("\\\\");
          break;
        case '\'':
          builder.append("\\'");
          break;
        case '"':
          builder.append("\\\"");
          break;
        default:
          // Bytes are signed, so 0x80 to 0xFF are negative and fail this test. Only printable
          // ASCII is copied unchanged.
          if (b >= 0x20 && b <= 0x7e) {
            builder.append((char) b);
          } else {
            // Escape as octal.
            builder.append('\\');
            // Always three octal digits. For example, b = -1 (0xFF) gives 3, 7, 7, so "\377".
            // Masking the top digit with 3 keeps it at 0 to 3 for negative bytes too.
            builder.append((char) (48 + (3 & (b >>> 6))));
            builder.append((char) (48 + (7 & (b >>> 3))));
            builder.append((char) (48 + (7 & b)));
          }
          break;
      }
    }
    return builder.toString();
  }
}
