package de.garmebex.gante.urlaub;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.time.LocalDate;

/**
 * Runnable that captures the screen state listed below and forwards all of it, unchanged and in
 * the same order, to a static MainActivity method when run.
 */
public final class MainActivity$$ExternalSyntheticLambda21 implements Runnable {
    /**
     * Every captured field is final and set once in the constructor, so the runnable sees the
     * references that existed when it was built.
     */
    public final MainActivity f$0;
    public final String[] f$1;
    public final String[] f$2;
    public final Button f$3;
    public final Button f$4;
    public final Button f$5;
    public final Button f$6;
    public final Button f$7;
    public final Button f$8;
    public final Button f$9;
    /**
     * The arrays are shared by reference, so changes made to their elements elsewhere are visible
     * when run is called, even though the fields themselves cannot be reassigned.
     */
    public final boolean[] f$10;
    public final Button f$11;
    public final Button f$12;
    public final LocalDate[] f$13;
    public final Button f$14;
    public final Space f$15;
    public final TextView f$16;
    public final TextView f$17;
    public final LinearLayout f$18;
    public final LinearLayout f$19;
    public final TextView f$20;
    public final TextView f$21;
    public final TextView f$22;
    public final LinearLayout f$23;
    public final TextView f$24;
    public final EditText f$25;
    public final TextView f$26;
    public final EditText f$27;
    public final TextView f$28;
    public final TextView f$29;
    public final MainActivity.RequestRecord f$30;
    public final Button f$31;
    public final TextView f$32;
    public final Runnable f$33;
    public final Runnable f$34;

    /**
     * Parameter order must match the field order exactly, because run passes the fields
     * positionally to the target method.
     */
    public MainActivity$$ExternalSyntheticLambda21(MainActivity mainActivity, String[] values, String[] otherValues, Button button, Button button2, Button button3, Button button4, Button button5, Button button6, Button button7, boolean[] flags, Button button8, Button button9, LocalDate[] dates, Button button10, Space space, TextView textView, TextView textView2, LinearLayout linearLayout, LinearLayout linearLayout2, TextView textView3, TextView textView4, TextView textView5, LinearLayout linearLayout3, TextView textView6, EditText editText, TextView textView7, EditText editText2, TextView textView8, TextView textView9, MainActivity.RequestRecord requestRecord, Button button11, TextView textView10, Runnable runnable, Runnable runnable2) {
        this.f$0 = mainActivity;
        this.f$1 = values;
        this.f$2 = otherValues;
        this.f$3 = button;
        this.f$4 = button2;
        this.f$5 = button3;
        this.f$6 = button4;
        this.f$7 = button5;
        this.f$8 = button6;
        this.f$9 = button7;
        this.f$10 = flags;
        this.f$11 = button8;
        this.f$12 = button9;
        this.f$13 = dates;
        this.f$14 = button10;
        this.f$15 = space;
        this.f$16 = textView;
        this.f$17 = textView2;
        this.f$18 = linearLayout;
        this.f$19 = linearLayout2;
        this.f$20 = textView3;
        this.f$21 = textView4;
        this.f$22 = textView5;
        this.f$23 = linearLayout3;
        this.f$24 = textView6;
        this.f$25 = editText;
        this.f$26 = textView7;
        this.f$27 = editText2;
        this.f$28 = textView8;
        this.f$29 = textView9;
        this.f$30 = requestRecord;
        this.f$31 = button11;
        this.f$32 = textView10;
        this.f$33 = runnable;
        this.f$34 = runnable2;
    }

    @Override
    public final void run() {
        // All 35 captured values go through in constructor order; adding or reordering a capture
        // needs the same change here and in the target signature.
        MainActivity.$r8$lambda$f_TiiFdBl5CMZX2O2ccUrzQg_U0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, this.f$21, this.f$22, this.f$23, this.f$24, this.f$25, this.f$26, this.f$27, this.f$28, this.f$29, this.f$30, this.f$31, this.f$32, this.f$33, this.f$34);
    }
}
