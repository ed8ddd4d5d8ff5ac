/*
 * Shows a swipeable list of blocked phone numbers, one row each, labelling every row with the
 * matching contact's display name or, when there is none, its first phone number.
 * ContactRepository is created once in the constructor and queried on every bind. A row's delete
 * button reports its position to OnBlockActionListener, then refreshes the list and closes any
 * open swipe rows. The number list itself is changed only by the listener's code or through
 * setBlocks.
 */
package com.solnevel.ios13.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.solnevel.ios13.R;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.util.AppUtils;

import java.util.ArrayList;

public class BlockAdapter extends BaseSwipeAdapter {
    private Context context;
    private ArrayList<String> blocks;
    private OnBlockActionListener listener;
    /**
     * Reassigned in each fillValues call, so it refers to the row bound most recently; applyFont
     * relies on that.
     */
    private TextView blockView;
    private ContactRepository repository;

    /**
     * @param context  - контекст
     * @param blocks   - блокированные пользователи
     * @param listener - слушатель для обработки нажатий, OnBlockActionListener
     */

    public BlockAdapter(Context context, ArrayList<String> blocks, OnBlockActionListener listener) {
        this.context = context;
        this.blocks = blocks;
        this.listener = listener;
        this.repository = new ContactRepository(context);
    }

    private void applyFont() { // стандартный шрифт
        Typeface iosfont = AppUtils.getTypeface(context);
        // Must run after fillValues has set blockView, otherwise blockView is still null here.
        blockView.setTypeface(iosfont, Typeface.BOLD);
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_block, null);
        return v;
    }

    @Override
    public void fillValues(final int position, final View convertView) {
        blockView = (TextView) convertView.findViewById(R.id.tvBlock);
        String s = blocks.get(position);
        // The lookup result is used without a null check, so every stored number is expected to
        // resolve to an entry.
        ContactEntry contactEntry = repository.findContactByNumber(s);
        // With no display name the first phone is shown, which needs at least one phone on the
        // entry.
        if (contactEntry.getDisplayName() == null)
            blockView.setText(contactEntry.getPhones().get(0));
        else
            blockView.setText(contactEntry.getDisplayName());
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured at bind time. The adapter removes nothing itself,
                // so the refresh that follows shows the list as the listener left it.
                listener.onItemRemoved(position);
                notifyDataSetChanged();
                closeAllItems();
            }
        });
        applyFont();
    }

    public void setBlocks(ArrayList<String> blocks) {
        this.blocks = blocks;
        notifyDataSetChanged();
    }

    /**
     * @param position Позиция записи для которой необходим ID его SwipeLayout
     * @return ID SwipeLayout
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public int getCount() {
        return blocks.size();
    }

    @Override
    public Object getItem(int position) {
        return blocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Обработка нажатий
     */
    public interface OnBlockActionListener {
        void onItemRemoved(int position);
    }
}
