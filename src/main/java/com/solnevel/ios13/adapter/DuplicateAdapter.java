/*
 * Shows swipeable rows for duplicate contact entries with the name, the first phone in brackets,
 * and either the photo or an initial-letter badge. Each bind looks up its views, fills them from
 * the entry at that position and then applies the font. The view fields are shared across rows and
 * overwritten on every bind. Deleting a row reports its position to OnDuplicateActionListener,
 * refreshes the list and closes open swipe rows, while the list itself is replaced through
 * setDuplicates.
 */
package com.solnevel.ios13.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.solnevel.ios13.R;
import com.solnevel.ios13.customview.SideBar;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.util.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class DuplicateAdapter extends BaseSwipeAdapter {
    private Context context;
    private ArrayList<ContactEntry> duplicates;
    private OnDuplicateActionListener listener;
    /**
     * These three hold the views of the row bound last; applyFont styles whichever row that is.
     */
    private TextView initialView;
    private TextView numberView;
    private TextView nameView;

    public DuplicateAdapter(Context context, ArrayList<ContactEntry> duplicates, OnDuplicateActionListener listener) {
        this.context = context;
        this.duplicates = duplicates;
        this.listener = listener;
    }

    /*
     * функция для привязки кастомного шрифра
     */
    private void applyFont() {
        // Only valid after fillValues has assigned all three view fields.
        Typeface iosfont = AppUtils.getTypeface(context);
        initialView.setTypeface(iosfont, Typeface.BOLD);
        numberView.setTypeface(iosfont);
        nameView.setTypeface(iosfont, Typeface.BOLD);
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_duplicate, null);

        return v;
    }

    /**
     * функция для привязки данных к вью
     * @param position
     * @param convertView
     */
    @Override
    public void fillValues(final int position, final View convertView) {
        CircleImageView ivAvatar = (CircleImageView) convertView.findViewById(R.id.ivAvatar);
        initialView = (TextView) convertView.findViewById(R.id.ivName);
        nameView = (TextView) convertView.findViewById(R.id.tvName);
        numberView = (TextView) convertView.findViewById(R.id.tvNumber);
        // The first character is upper-cased, so "maria" gives "M". It appears only if
        // SideBar.LETTERS holds it; otherwise "#" stays.
        String word = duplicates.get(position).getDisplayName().substring(0, 1).toUpperCase();
        initialView.setText("#");
        for (String s : SideBar.LETTERS) {
            if (s.equals(word)) {
                initialView.setText(word);
                break;
            }
        }
        // Reads the first phone, so each entry needs at least one number; a number 555 is shown as
        // (555).
        String number = duplicates.get(position).getPhones().get(0);
        numberView.setText("(" + number + ")");
        // A null photo URI hides the avatar and shows the initial badge; otherwise Glide loads the
        // photo without animation and the badge is hidden, so exactly one of the two is visible.
        if (duplicates.get(position).getPhotoUri() == null) {
            ivAvatar.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);
        } else {
            ivAvatar.setVisibility(View.VISIBLE);
            Glide.with(context).load(duplicates.get(position).getPhotoUri()).dontAnimate().into(ivAvatar);
            initialView.setVisibility(View.GONE);
        }
        nameView.setText(duplicates.get(position).getDisplayName());
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is fixed when the row is bound. The adapter drops nothing itself, so
                // the refresh reflects whatever the listener did to the list.
                listener.onItemRemoved(position);
                notifyDataSetChanged();
                closeAllItems();
            }
        });
        applyFont();
    }

    /**
     * обновление списка дубликатов
     * @param duplicates
     */
    public void setDuplicates(ArrayList<ContactEntry> duplicates) {
        this.duplicates = duplicates;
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
        return duplicates.size();
    }

    @Override
    public Object getItem(int position) {
        return duplicates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Обработка нажатий
     */
    public interface OnDuplicateActionListener {
        void onItemRemoved(int position);
    }
}
