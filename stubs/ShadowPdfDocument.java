// Stand-in for the natives of Android's PdfDocument, which Robolectric lacks (there it throws
// "document is closed!"): each page is a Bitmap with a native raster canvas, written out as PNG.
package de.garmebex.gante.urlaub.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps each document's pages as white bitmaps in a static map keyed by an increasing id;
 * nativeStartPage returns a raster canvas handle over the new bitmap, and nativeClose drops the
 * list.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final Map<Long, List<Bitmap>> DOCUMENTS = new HashMap<>();
    private static long nextDocument = 1;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (DOCUMENTS) {
            DOCUMENTS.put(nextDocument, new ArrayList<>());
            return nextDocument++;
        }
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right,
            int bottom) throws Exception {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        synchronized (DOCUMENTS) {
            DOCUMENTS.get(document).add(page);
        }
        Method initRaster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        initRaster.setAccessible(true);
        return (long) initRaster.invoke(null, page.getNativeInstance());
    }

    @Implementation
    protected void nativeFinishPage(long document) { }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream output, byte[] chunk) {
        synchronized (DOCUMENTS) {
            for (Bitmap page : DOCUMENTS.get(document)) page.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        synchronized (DOCUMENTS) {
            DOCUMENTS.remove(document);
        }
    }
}
