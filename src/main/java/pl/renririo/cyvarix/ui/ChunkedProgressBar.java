/*
 * A horizontal row of inflated chunk views that acts as a segmented progress bar. The chunk count
 * comes from the first ChunkedProgressBar styleable attribute, or 0 when unset. setChunks rebuilds
 * the children, and setProgress recolours them. setProgress reads children by chunk index, so it
 * relies on setChunks having inflated at least that many.
 */
package pl.renririo.cyvarix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import pl.renririo.cyvarix.R;

public class ChunkedProgressBar extends LinearLayout {

    private int chunks = 2;

    public ChunkedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChunkedProgressBar, 0, 0);
        try {
            // Index 0 is the first attribute in the ChunkedProgressBar styleable array.
            chunks = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }

        setOrientation(LinearLayout.HORIZONTAL);
        setChunks(chunks);
        setProgress(0);
    }

    public void setProgress(int progressLevel) {
        // Only the upper bound is checked. A negative level leaves every chunk grey. With 4
        // chunks, level 2 colours chunks 0 and 1 red and 2 and 3 grey, and level 4 turns all four
        // green. Chunk 0 always uses the separate start drawable.
        if (progressLevel > chunks) {
            throw new IllegalArgumentException("ProgressLevel (" + progressLevel + ") is higher than chunks count (" + chunks + ")");
        }

        for (int i = 0; i < chunks; i++) {
            if (progressLevel == chunks) {
                getChildAt(i).setBackgroundResource(i == 0 ? R.drawable.progress_bar_chunk_start_green : R.drawable.progress_bar_chunk_green);
            } else if (progressLevel > i) {
                getChildAt(i).setBackgroundResource(i == 0 ? R.drawable.progress_bar_chunk_start_red : R.drawable.progress_bar_chunk_red);
            } else {
                getChildAt(i).setBackgroundResource(i == 0 ? R.drawable.progress_bar_chunk_start_grey : R.drawable.progress_bar_chunk_grey);
            }
        }
    }

    public int getChunksCount() {
        return chunks;
    }

    /**
     * The start and end chunks are always added, plus chunks−2 middle ones: 5 gives 1+3+1
     * children. Counts below 2 still produce two children.
     */
    public void setChunks(int chunks) {
        this.chunks = chunks;
        removeAllViews();

        //add start chunk
        LayoutInflater.from(getContext()).inflate(R.layout.progress_bar_chunk, this);

        //add others
        for (int i = 0; i < chunks - 2; i++) {
            LayoutInflater.from(getContext()).inflate(R.layout.progress_bar_chunk, this);
        }

        //add end chunk
        LayoutInflater.from(getContext()).inflate(R.layout.progress_bar_chunk, this);
    }
}
