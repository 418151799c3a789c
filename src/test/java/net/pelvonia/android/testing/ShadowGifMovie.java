/*
 * Robolectric shadow for android.graphics.Movie that reads only a GIF header. decodeByteArray
 * checks the signature, keeps the width and height in a static map under a new numeric id, and
 * builds a Movie whose mNativeMovie field holds that id. decodeStream buffers the whole stream and
 * hands it to decodeByteArray. width and height look the id up again through that field. Every
 * other method returns a fixed value or does nothing.
 */
package net.pelvonia.android.testing;

import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: a stand-in for the GIF renderer behind android.graphics.Movie, which Robolectric lacks. It
 * reads a GIF's size from its header and draws nothing; anything that is not a GIF decodes to null.
 */
@Implements(Movie.class)
public class ShadowGifMovie {
  private static final Map<Long, int[]> SIZES = new HashMap<>();
  @RealObject Movie real;

  @Implementation
  protected static Movie decodeByteArray(byte[] data, int offset, int length) {
    // Ten bytes are needed: the signature plus two 16-bit dimensions. The length test runs first,
    // so the signature bytes are read only when enough bytes exist.
    if (length < 10 || data[offset] != 'G' || data[offset + 1] != 'I' || data[offset + 2] != 'F') return null;
    // Ids count up from 1 with each decoded movie.
    long id = SIZES.size() + 1;
    // The width comes from bytes 6–7 and the height from bytes 8–9, low byte first. For example,
    // bytes 0x40 and 0x01 give 64 + 1·256 = 320.
    SIZES.put(id, new int[] {(data[offset + 6] & 0xff) | (data[offset + 7] & 0xff) << 8, (data[offset + 8] & 0xff) | (data[offset + 9] & 0xff) << 8});
    return ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, id));
  }

  @Implementation
  protected static Movie decodeStream(InputStream in) {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // Reads until read returns -1 at end of stream (or 0).
      for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
      return decodeByteArray(b.toByteArray(), 0, b.size());
    } catch (IOException e) {
      return null;
    }
  }

  private int[] size() {
    return SIZES.get((Long) ReflectionHelpers.getField(real, "mNativeMovie"));
  }

  @Implementation
  protected int width() { return size()[0]; }

  @Implementation
  protected int height() { return size()[1]; }

  @Implementation
  protected int duration() { return 0; }

  @Implementation
  protected boolean setTime(int time) { return true; }

  @Implementation
  protected void draw(Canvas canvas, float x, float y) {}

  @Implementation
  protected void finalize() {}
}
