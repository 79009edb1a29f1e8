/*
 * An EditText that toggles bold, italic, underline and strikethrough and converts its content to
 * and from HTML. Each effect name maps to one span class, and filterActiveSpans keeps only spans
 * of those exact classes. toggleEffect flips the effect's flag. Over a selection it adds or
 * removes a span; at a caret it prepares spans around the cursor. The TextWatcher then uses the
 * flags and mStyleStart to stretch or add spans over newly typed text. onSelectionChanged
 * recomputes the flags from spans under the caret or selection and sets the activated state of
 * views registered with addEffectWatcher.
 */
package pl.mivelio.efaktury.utils.richtext;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RichEditorView extends EditText {

    /**
     * Effect names used as keys in toggleEffect, addEffectWatcher and the span class mapping.
     */
    public static final String EFFECT_BOLD = "strong";
    public static final String EFFECT_ITALIC = "italic";
    public static final String EFFECT_UNDERLINE = "underline";
    public static final String EFFECT_STRIKE = "strike";

    /**
     * Current effect state: notifyEffectWatchers rewrites it, toggleEffect flips it, and
     * afterTextChanged reads it to decide which spans typed text gets.
     */
    private boolean isBold;
    private boolean isItalic;
    private boolean isUnderline;
    private boolean isStrike;
    /**
     * Set on non-backspace edits so the selection change that follows typing does not recompute
     * the flags, which would undo an effect toggled just before typing.
     */
    private boolean textChanged = false;
    /**
     * Compared by exact class in filterActiveSpans, so plain StyleSpan or UnderlineSpan objects do
     * not count, while StrikethroughSpan matches directly.
     */
    private List<Class<?>> availableSpanClasses = new LinkedList<>();
    /**
     * One watcher view per effect name; registering again replaces the earlier view.
     */
    private Map<String, View> effectsWatchers = new HashMap<>();
    /**
     * True when the last change removed exactly one character or started from empty text.
     */
    private boolean mIsBackspace;
    /**
     * Caret position at the last handled afterTextChanged; an unchanged position skips restyling.
     */
    private int mLastPosition;
    /**
     * Start offset for spans applied to typed text: set to the caret in toggleEffect and pulled
     * back in afterTextChanged.
     */
    private int mStyleStart;

    public RichEditorView(Context context) {
        super(context);
        init(context, null);
    }

    public RichEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RichEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RichEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Runs from every constructor; registers the four span classes and attaches the text watcher.
     */
    private void init(Context context, AttributeSet attrs) {
        availableSpanClasses.add(getClassByEffect(EFFECT_BOLD));
        availableSpanClasses.add(getClassByEffect(EFFECT_ITALIC));
        availableSpanClasses.add(getClassByEffect(EFFECT_UNDERLINE));
        availableSpanClasses.add(getClassByEffect(EFFECT_STRIKE));

        addTextChangedListener(textWatcher);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Skips one selection change after typing; the flag is cleared below, so later caret moves
        // recompute normally.
        if (!textChanged) {
            notifyEffectWatchers();
        }
        textChanged = false;
        super.onSelectionChanged(selStart, selEnd);
    }

    private void notifyEffectWatchers() {
        final int selStart = getSelectionStart();
        final int selEnd = getSelectionEnd();
        final boolean selectionMode = selEnd - selStart > 0;

        isBold = false;
        isItalic = false;
        isUnderline = false;
        isStrike = false;

        // getSpans returns spans overlapping the caret or selection, filtered to the four handled
        // classes.
        final Object[] spans = filterActiveSpans(getText().getSpans(selStart, selEnd, Object.class));
        for (Object span : spans) {
            final int spanSpanStart = getText().getSpanStart(span);

            // At a caret, a span starting exactly there is ignored, so a caret before a bold word
            // does not report bold. With a selection, the span must cover all of it: for selection
            // 2-5, a span 0-4 does not count.
            if ((!selectionMode && spanSpanStart == selStart) ||
                    selectionMode && !allSelected(span, selStart, selEnd)) {
                continue;
            }

            if (span instanceof BoldSpan) {
                isBold = true;
            } else if (span instanceof ItalicSpan) {
                isItalic = true;
            } else if (span instanceof ExtUnderlineSpan) {
                isUnderline = true;
            } else if (span instanceof StrikethroughSpan) {
                isStrike = true;
            }
        }

        if(effectsWatchers == null) return;
        // Only effects that have a registered watcher are reported.
        for (String effect : effectsWatchers.keySet()) {
            if (effect.equals(EFFECT_BOLD)) {
                notifyWatcher(effect, isBold);
            } else if (effect.equals(EFFECT_ITALIC)) {
                notifyWatcher(EFFECT_ITALIC, isItalic);
            } else if (effect.equals(EFFECT_UNDERLINE)) {
                notifyWatcher(EFFECT_UNDERLINE, isUnderline);
            } else if (effect.equals(EFFECT_STRIKE)) {
                notifyWatcher(EFFECT_STRIKE, isStrike);
            }
        }
    }

    /**
     * Keeps the handled spans in their original order.
     */
    private Object[] filterActiveSpans(Object[] spans) {
        final ArrayList<Object> result = new ArrayList<Object>();
        for (Object span : spans) {
            // skip spans of types not handled by the editor
            if ( availableSpanClasses != null && availableSpanClasses.contains(span.getClass())) {
                result.add(span);
            }
        }

        return result.toArray(new Object[result.size()]);
    }

    /**
     * Example: bold 0-10, selection 3-7. The adjust step splits it into 0-3, 3-7 and 7-10. For a
     * non-empty range getSpans leaves out spans that only touch its edges, so only 3-7 is found.
     * That span covers the selection, so it is removed, leaving 0-3 and 7-10 bold. If the
     * selection is not wholly covered by one span, every span inside it is replaced by one span
     * across the selection.
     */
    private boolean toggleEffectInSelection(String effect, int selStart, int selEnd) {
        final Editable text = getText();

        // 1) adjust spans
        final Object[] spans = text.getSpans(selStart, selEnd, getClassByEffect(effect));
        adjustSpansToSelection(text, spans, effect, selStart, selEnd);

        // 2) merge selection
        final Object[] spans2 = text.getSpans(selStart, selEnd, getClassByEffect(effect));
        mergeSelectionSpans(spans2, effect, selStart, selEnd);

        // 3) find span by effect class for selection
        final Object[] efSpans = text.getSpans(selStart, selEnd, getClassByEffect(effect));

        // 4) decide if we should toggle effect (remove) iff only one span with the same effect is selected
        final boolean toggleOff = efSpans.length == 1 && allSelected(efSpans[0], selStart, selEnd);

        if (toggleOff) {
            text.removeSpan(efSpans[0]);
            return false ;
        } else {
            // remove all separate
            for (Object span : text.getSpans(selStart, selEnd, getClassByEffect(effect))) {
                text.removeSpan(span);
            }
            // apply prefer effect style:
            text.setSpan(getSpanObject(effect), selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return true;
        }
    }

    /**
     * Adds up the lengths of the spans found. If the total equals the selection length, they are
     * replaced by one span. Example: 3-5 and 5-7 on selection 3-7 sum to 4 and merge; 3-4 and 6-7
     * sum to 2 and stay. The new span is exclusive-inclusive, so text typed at its end extends it.
     */
    private void mergeSelectionSpans(Object[] spans, String effect, int selStart, int selEnd) {
        final int selSize = selEnd - selStart;
        final Editable text = getText();

        int spansLength = 0;
        for (Object span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            spansLength += end - start;
        }

        if (spansLength == selSize) {
            // selection intersects spans perfectly
            // merge them into one
            for (Object span : spans) {
                text.removeSpan(span);
            }
            text.setSpan(getSpanObject(effect), selStart, selEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * True when the span starts at or before selStart and ends at or after selEnd.
     */
    private boolean allSelected(Object span, int selStart, int selEnd) {
        final int spanStart  = getText().getSpanStart(span);
        final int spanEnd = getText().getSpanEnd(span);
        return (spanStart <= selStart && spanEnd >= selEnd);
    }

    /**
     * Splits each span that sticks out of the selection at the selection edges, so afterwards the
     * parts inside the selection line up with it exactly; spans already inside are left alone.
     */
    private void adjustSpansToSelection(Spannable text, Object[] spans, String effect, int selStart, int selEnd) {
        for (Object span : spans) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);

            // inner match
            if (spanStart < selStart && selEnd < spanEnd) {
                // cut span by 2
                splitSpan(text, span, effect, spanStart, spanEnd, selStart, selEnd);
            } else if (spanStart < selStart) {
                // cut span after start of selection
                splitSpan(text, span, effect, spanStart, spanEnd, selStart);
            } else if (selEnd < spanEnd) {
                // cut span before end of selection
                splitSpan(text, span, effect, spanStart, spanEnd, selEnd);
            } // else full match
        }
    }

    /**
     * Replaces the span with three new ones of the same effect. For span 0-10 cut at 3 and 7: 0-3,
     * 3-7, 7-10.
     */
    private void splitSpan(Spannable text, Object span, String effect, int spanStart, int spanEnd, int cutAt1, int cutAt2) {
        text.removeSpan(span);
        text.setSpan(getSpanObject(effect), spanStart, cutAt1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(getSpanObject(effect), cutAt1, cutAt2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(getSpanObject(effect), cutAt2, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Two-piece variant: span 0-10 cut at 3 becomes 0-3 and 3-10.
     */
    private void splitSpan(Spannable text, Object span, String effect, int spanStart, int spanEnd, int cutAt) {
        text.removeSpan(span);
        text.setSpan(getSpanObject(effect), spanStart, cutAt, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(getSpanObject(effect), cutAt, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Returns null for any name other than the four effect constants.
     */
    private Class<?> getClassByEffect(String effect) {
        if (effect.equals(EFFECT_BOLD)) {
            return BoldSpan.class;
        } else if (effect.equals(EFFECT_ITALIC)) {
            return ItalicSpan.class;
        } else if (effect.equals(EFFECT_UNDERLINE)) {
            return ExtUnderlineSpan.class;
        } else if (effect.equals(EFFECT_STRIKE)) {
            return StrikethroughSpan.class;
        }
        return null;
    }

    /**
     * Inverse of getClassByEffect; afterTextChanged uses it to rebuild a span of the same kind.
     */
    private String getEffectByClass(Class<?> clazz) {
        if (clazz.equals(BoldSpan.class)) {
            return EFFECT_BOLD;
        } else if (clazz.equals(ItalicSpan.class)) {
            return EFFECT_ITALIC;
        } else if (clazz.equals(ExtUnderlineSpan.class)) {
            return EFFECT_UNDERLINE;
        } else if (clazz.equals(StrikethroughSpan.class)) {
            return EFFECT_STRIKE;
        }
        return null;
    }

    private boolean spanInSelectionBounds(Object span, int selStart, int selEnd) {
        final int spanStart = getText().getSpanStart(span);
        final int spanEnd = getText().getSpanEnd(span);
        final int spanFlag = getText().getSpanFlags(span);

        Log.d(getClass().getName(), "spanInSelectionBounds "+selStart+"/"+selEnd+"\t-"+spanStart+"/"+spanEnd+"\t-"+spanFlag);

        return true;
    }

    /**
     * Sets the activated state, which a view can show through a state-based drawable.
     */
    private void notifyWatcher(String effect, boolean isActive) {
        final View consumer = effectsWatchers.get(effect);
        if (consumer != null) consumer.setActivated(isActive);
    }

    public void addEffectWatcher(String effect, View watcher) {
        effectsWatchers.put(effect, watcher);
    }

    /**
     * A null value clears the editor.
     */
    public void setHtml(String html) {
        if (html == null) {
            setText("");
        } else {
            setText(Html.fromHtml(html));
        }
    }

    /**
     * Html.toHtml writes paragraph tags with attributes such as dir; the pattern strips attributes
     * made of letters, spaces, '=' and quotes, leaving a bare p tag.
     */
    public String toHtml() {
        return Html.toHtml(getText()).replaceAll("<p[ a-zA-Z=\"]+>", "<p>");
    }

    /**
     * Flips the effect's flag and returns the new state, or, for a selection, whether the effect
     * now covers it. An unknown effect returns false with nothing changed.
     */
    public boolean toggleEffect(final String effect) {
        Spannable spannable = getText();

        if (spannable == null) {
            return false;
        }

        debugSpans(spannable);

        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        // Stored before the swap below; afterTextChanged starts spans for the next typed text
        // here.
        mStyleStart = selectionStart;

        // A selection dragged backwards has start after end; swapping makes the range ascending.
        if (selectionStart > selectionEnd){
            final int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }

        Class<?> clazz = null;
        boolean result = false;
        if (effect.equals(EFFECT_BOLD)) {
            clazz = BoldSpan.class;
            isBold = !isBold;
            result = isBold;
        } else if (effect.equals(EFFECT_ITALIC)) {
            clazz = ItalicSpan.class;
            isItalic = !isItalic;
            result = isItalic;
        } else if (effect.equals(EFFECT_UNDERLINE)) {
            clazz = ExtUnderlineSpan.class;
            isUnderline = !isUnderline;
            result = isUnderline;
        } else if (effect.equals(EFFECT_STRIKE)) {
            clazz = StrikethroughSpan.class;
            isStrike = !isStrike;
            result = isStrike;
        }

        if (clazz == null) return false;

        final boolean selectionMode = selectionEnd > selectionStart;

        if (!selectionMode) {
            // With a caret, getSpans at a single point returns spans that touch the caret.
            final Object[] spans = spannable.getSpans(selectionStart, selectionEnd, clazz);

            boolean toggleOff = false;
            boolean noSelectionInSpanPointPlacement = false;
            int noSelectionInSpanBestCandidate = 0;

            for (Object span : spans) {
                if (result || !selectionMode) {
                    // When the effect was just turned off, spans of this class over the character
                    // before mStyleStart are removed. The caret range then takes that span's
                    // bounds, and the caret offset is kept for the split below. Later loop passes
                    // find nothing left to remove.
                    if (!result) {
                        // effect turned off: take over the span ending right before the style start
                        final int stylePreference = mStyleStart;
                        final Object[] leftSpan = spannable.getSpans(stylePreference-1, stylePreference, clazz);
                        for (Object span1 : leftSpan) {
                            if (selectionStart - selectionEnd == 0) {
                                noSelectionInSpanPointPlacement = true;
                                noSelectionInSpanBestCandidate = selectionStart;
                            }
                            selectionStart = spannable.getSpanStart(span1);
                            selectionEnd = spannable.getSpanEnd(span1);
                            spannable.removeSpan(span1);
                        }
                    }
                } else {
                    spannable.removeSpan(span);
                    toggleOff = true;
                    break;
                }
            }

            if (!toggleOff) {
                // extend span, split at the cursor position when a span was taken over
                if (noSelectionInSpanPointPlacement) {
                    // Example: bold 0-6 with the caret at 4, turned off. The span becomes 0-4 and
                    // 4-6, both exclusive-exclusive, so text typed at 4 joins neither.
                    spannable.setSpan(getSpanObject(effect), selectionStart, noSelectionInSpanBestCandidate, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(getSpanObject(effect), noSelectionInSpanBestCandidate, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // With no span taken over, the range is just the caret, so this adds a
                    // zero-length span there.
                    spannable.setSpan(getSpanObject(effect), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } else {
            result = toggleEffectInSelection(effect, selectionStart, selectionEnd);
        }

        debugSpans(spannable);

        return result;
    }

    /**
     * Logs each handled span with its class, range and flags.
     */
    private void debugSpans(Spannable spannable) {
        Log.d("Spans", "debugSpans");
        final Object[] spans = filterActiveSpans(spannable.getSpans(0, spannable.length(), Object.class));
        for (Object span : spans) {
            Log.d("Spans", String.format("Span: %s, position:%d-%d, flags:%d", span.getClass().getName(), spannable.getSpanStart(span), spannable.getSpanEnd(span), spannable.getSpanFlags(span)));
        }
    }

    /**
     * Builds the span by reflection through its no-argument constructor, which each of the four
     * classes has. If instantiation throws, the stack trace is printed and null is returned.
     */
    private Object getSpanObject(String effect) {
        final Class<?> clazz = getClassByEffect(effect);

        Object result = null;
        try {
            result = clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Private subclasses give the editor its own span types, so the exact-class check tells them
     * apart from other StyleSpan and UnderlineSpan objects; the Parcel constructor passes straight
     * to the parent.
     */
    private static class BoldSpan extends StyleSpan {
        public BoldSpan() {
            super(Typeface.BOLD);
        }

        public BoldSpan(Parcel src) {
            super(src);
        }
    }

    private static class ItalicSpan extends StyleSpan {

        public ItalicSpan() {
            super(Typeface.ITALIC);
        }

        public ItalicSpan(Parcel src) {
            super(src);
        }
    }

    private static class ExtUnderlineSpan extends UnderlineSpan {

        public ExtUnderlineSpan() {
        }

        public ExtUnderlineSpan(Parcel src) {
            super(src);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            // count minus after equal to 1 means one character was removed and none added, as with
            // backspace; an empty text also counts.
            mIsBackspace = (count - after == 1 || s.length() == 0);

            if (!mIsBackspace) textChanged = true;
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }

        public void afterTextChanged(Editable editable) {

            // Deleting can shrink spans to zero length; those are removed first.
            if (mIsBackspace) removedUnusedSpans(editable);

            Spanned text = getText();
            int currentPosition = Selection.getSelectionStart(text);

            // Returns after a backspace unless the caret lands at 1, for example after deleting
            // the second character. Also returns when the caret has not moved since the last
            // handled change.
            if (mIsBackspace && currentPosition != 1 ||
                    mLastPosition == currentPosition) return;

            debugSpans(editable);

            // A missing selection gives -1, which is clamped to 0.
            currentPosition = currentPosition < 0? 0:currentPosition;
            mLastPosition = currentPosition;

            if (currentPosition > 0) {
                // If text was deleted so mStyleStart lies past the caret, it moves to caret minus
                // 1, so the range covers the last character.
                if (mStyleStart > currentPosition) mStyleStart = currentPosition - 1;
                boolean isBoldTemp = isBold;
                boolean isItalicTemp = isItalic;
                boolean isUnderlineTemp = isUnderline;
                boolean isStrikeTemp = isStrike;

                Log.d(RichEditorView.class.getName(), "afterTextChanged");
                final Object[] spans = editable.getSpans(mStyleStart, currentPosition, Object.class);
                final Object[] activeSpans = filterActiveSpans(spans);

                for (Object span : activeSpans) {
                    int spanS = editable.getSpanStart(span);
                    int spanE = editable.getSpanEnd(span);
                    int spanF = editable.getSpanFlags(span);
                    Log.d(RichEditorView.class.getName(), "afterTextChanged:("+span.getClass().getName()+")"+"\t"+spanF+"\t"+spanS+":"+spanE+"/"+currentPosition);
                    // An exclusive-exclusive span does not grow when text is typed at its end. If
                    // it reaches mStyleStart, it is rebuilt from its start to the caret as
                    // exclusive-inclusive, so later typing extends it. The mask test passes only
                    // for flags containing the exclusive-exclusive bits.
                    if (spanE >= mStyleStart &&
                            (spanF & Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) {
                        editable.removeSpan(span);
                        editable.setSpan(getSpanObject(getEffectByClass(span.getClass())), spanS, currentPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }

                    // An effect that already has a span in this range is not added again below.
                    if ((span instanceof BoldSpan)) {
                        isBoldTemp = false;
                    } else if (span instanceof ItalicSpan) {
                        isItalicTemp = false;
                    } else if (span instanceof ExtUnderlineSpan) {
                        isUnderlineTemp = false;
                    } else if (span instanceof StrikethroughSpan) {
                        isStrikeTemp = false;
                    }
                }

                Log.d(RichEditorView.class.getName(), String.format("afterTextChanged\t bold:%b, italic:%b, underline%b", isBoldTemp, isItalicTemp, isUnderlineTemp));

                // The ifs are independent, so each effect still flagged gets its own new span from
                // mStyleStart to the caret.
                if (isBoldTemp) {
                    editable.setSpan(new BoldSpan(),
                            mStyleStart, currentPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                } if (isItalicTemp) {
                    editable.setSpan(new ItalicSpan(),
                            mStyleStart, currentPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                } if (isUnderlineTemp) {
                    editable.setSpan(new ExtUnderlineSpan(),
                            mStyleStart, currentPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                } if (isStrikeTemp) {
                    editable.setSpan(new StrikethroughSpan(),
                            mStyleStart, currentPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
    };

    /**
     * Removes every zero-length handled span in the whole text.
     */
    private void removedUnusedSpans(Editable editable) {
        final int start = 0;
        final int end = editable.length();
        final Object[] spans = filterActiveSpans(editable.getSpans(start, end, Object.class));
        for (Object span : spans) {
            int spanS = editable.getSpanStart(span);
            int spanE = editable.getSpanEnd(span);

            if (spanE-spanS == 0) {
                editable.removeSpan(span);
            }
        }
    }
}
