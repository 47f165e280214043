/*
 * RecyclerView adapter for a popup menu in which each row pairs an icon with a label. Callers
 * build the list with addItem, can grey out rows with setEnabled, and receive taps through a
 * single OnClickedListener that is given the tapped Item and its adapter position.
 */
package dk.dallaza.rko.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.dallaza.rko.R;

import java.util.ArrayList;
import java.util.List;

public class PopupOptionsMenuAdapter extends RecyclerView.Adapter<PopupOptionsMenuAdapter.ViewHolder> {


    /**
     * Rows appear in insertion order; the positions used by setEnabled and passed to the listener
     * index into this list.
     */
    private List<Item> items = new ArrayList<>();
    private OnClickedListener onClickedListener;

    public void addItem(int resId, String text) {
        items.add(new Item(resId, text));
    }

    public void setEnabled(int position, boolean enabled) {
        // The position must be inside the list, or get throws IndexOutOfBoundsException; only that
        // one row is rebound.
        items.get(position).enabled = enabled;
        notifyItemChanged(position);
    }

    public void setOnClickedListener(OnClickedListener onClickedListener) {
        this.onClickedListener = onClickedListener;
    }

    public interface OnClickedListener {
        void onItemClicked(Item item, int pos);
    }

    public class Item {

        int drawableRes;
        String text;
        boolean enabled = true;

        Item(int resId, String text) {
            this.drawableRes = resId;
            this.text = text;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(R.layout.item_popupmenu, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Item item = items.get(position);

        holder.optionImageView.setImageResource(item.drawableRes);

        holder.optionTextView.setText(item.text);

        // Disabled rows are faded to 35% opacity and marked disabled; a disabled view does not run
        // its click listener, so taps on them never reach onClickedListener.
        holder.itemView.setAlpha(item.enabled ? 1.f : 0.35f);

        holder.itemView.setEnabled(item.enabled);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView optionImageView;
        TextView optionTextView;

        ViewHolder(View itemView) {
            super(itemView);

            optionImageView = itemView.findViewById(R.id.optionImageView);
            optionTextView = itemView.findViewById(R.id.optionTextView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it can be set after the holders
                    // exist; when none is set, taps are ignored.
                    if (onClickedListener != null) {
                        onClickedListener.onItemClicked(items.get(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });


        }
    }
}
