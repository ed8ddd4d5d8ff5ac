/*
 * Shows swipeable rows of stored records, each with the matching contact's photo or a default
 * avatar, its name or first phone, a time and a date. ContactRepository is created once and
 * queried by the record's number on each bind. A tap on the row body goes to onItemClick and the
 * delete button to remove, both with the bound position; after remove the list is refreshed and
 * open swipe rows are closed. The view fields are overwritten on each bind and then styled by
 * applyFont.
 */
package com.solnevel.ios13.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.solnevel.ios13.R;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.f.LookupKey;
import com.solnevel.ios13.util.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RecordAdapter extends BaseSwipeAdapter {
    private Context context;
    private ArrayList<LookupKey> records;
    private OnRecordActionListener listener;
    /**
     * These view fields point at the row bound last, so applyFont must follow their assignment in
     * fillValues.
     */
    private TextView timeView;
    private TextView dateView;
    private TextView nameView;
    private ContactRepository repository;

    /**
     *
     * @param context - контекст
     * @param records - список записей
     * @param listener - интерфейс OnRecordActionListener
     */
    public RecordAdapter(Context context, ArrayList<LookupKey> records, OnRecordActionListener listener) {
        this.context = context;
        this.records = records;
        this.listener = listener;
        this.repository = new ContactRepository(context);
    }

    /**
     * Функция использует стандартный шрифт
     */
    private void applyFont() {
        Typeface iosfont = AppUtils.getTypeface(context);
        nameView.setTypeface(iosfont, Typeface.BOLD);
        timeView.setTypeface(iosfont);
        dateView.setTypeface(iosfont);
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_record, null);

        return v;
    }

    @Override
    public void fillValues(final int position, final View convertView) {
        /*
         * Привязка XML к коду
         */
        nameView = convertView.findViewById(R.id.tvName);
        timeView = convertView.findViewById(R.id.tvTime);
        dateView = convertView.findViewById(R.id.tvDate);
        LinearLayout llMain = (LinearLayout) convertView.findViewById(R.id.llMain);
        CircleImageView ivAvatar = (CircleImageView) convertView.findViewById(R.id.ivUser);
        /*
         * Привязка XML к коду
         */
        final LookupKey record = records.get(position);
        // The lookup must return an entry for every number, since the result is used directly.
        ContactEntry contactEntry = repository.findContactByNumber(record.getNumber());

        // Unlike the duplicate list, a missing photo shows the default avatar drawable instead of
        // hiding the image.
        if (contactEntry.getPhotoUri() == null) {
            ivAvatar.setImageResource(R.drawable.ic_avatar0);
        } else
            Glide.with(context).load(contactEntry.getPhotoUri()).dontAnimate().into(ivAvatar);

        // Falls back to the first phone, which needs at least one phone on the entry.
        if (contactEntry.getDisplayName() == null)
            nameView.setText(contactEntry.getPhones().get(0));
        else
            nameView.setText(contactEntry.getDisplayName());
        // Hour and minute are inserted as they are; minutes under 10 are rewritten just below.
        timeView.setText(String.format("%s:%s", record.getHour(), record.getMinute()));
        // Pads single-digit minutes: hour 9 and minute 5 give "9:05", while minute 15 gives "9:15".
        // The minute must parse as an integer or this throws NumberFormatException.
        if (Integer.parseInt(record.getMinute()) < 10) {
            timeView.setText(String.format("%s:%02d", record.getHour(), Integer.parseInt(record.getMinute())));
        }
        // Day, month and year are joined with slashes exactly as stored, with no padding or
        // reordering.
        dateView.setText(String.format("%s/%s/%s", record.getDay(), record.getMonth(), record.getYear()));
        /*
         * при нажатии на сам item уведомляется слушатель
         */
        llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the row body report the position captured at bind time.
                listener.onItemClick(position);
            }
        });
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter removes nothing itself, and the following refresh reads records. The
                // row vanishes only once the listener has changed that list or called setRecords.
                listener.remove(position);
                notifyDataSetChanged();
                closeAllItems();
            }
        });
        applyFont();
    }

    public void setRecords(ArrayList<LookupKey> records) {
        this.records = records;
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
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a record's id changes when records before it are
        // removed.
        return position;
    }

    public interface OnRecordActionListener {
        void onItemClick(int position);

        void remove(int position);
    }
}
