/*
 * Custom view that draws a brand banner: it sizes itself to a fixed width-to-height ratio and
 * paints a solid blue background with the logo drawable centered on it.
 */
package de.garmebex.gante.urlaub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

final class BrandBannerView extends View {
    private static final float BANNER_ASPECT_RATIO = 4.9770117f;
    private static final float LOGO_ASPECT_RATIO = 9.090909f;
    private final Drawable logo;

    BrandBannerView(Context context, int radiusDp) {
        this(context, radiusDp, true);
    }

    BrandBannerView(Context context, int radiusDp, boolean clip) {
        super(context);
        setContentDescription("GARMEBEX Gante");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        logo = context.getDrawable(R.drawable.garmebex_gante_logo);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows width at the banner ratio, so a 1000 px width asks for round(1000 /
        // 4.977) = 201 px; resolveSize then lets an exact or smaller parent limit win.
        int height = Math.round(width / BANNER_ASPECT_RATIO);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing when the drawable failed to load or before layout has given the view a
        // size.
        if (logo == null || getWidth() <= 0 || getHeight() <= 0) return;
        canvas.drawColor(Color.rgb(2, 74, 173));
        // The logo takes 51% of the width and keeps its own ratio: at 1000×201 it is 510×56,
        // placed at left 245, top 72.
        int logoWidth = Math.round(getWidth() * 0.51f);
        int logoHeight = Math.round(logoWidth / LOGO_ASPECT_RATIO);
        int left = (getWidth() - logoWidth) / 2;
        int top = (getHeight() - logoHeight) / 2;
        logo.setBounds(left, top, left + logoWidth, top + logoHeight);
        logo.draw(canvas);
    }
}
