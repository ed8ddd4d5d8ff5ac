/*
 * Backs a sticky-header, fast-scroll contact list built from name strings, grouping rows by each
 * name's first character. The constructor and setNames compute section start indices first and
 * then the section letters from them, so the two arrays stay aligned one-to-one. Headers use the
 * first character as both id and text, so neighbouring names with the same initial share one
 * header. Row and header views are recycled through holders kept in the view tag.
 */
package com.solnevel.ios13.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solnevel.ios13.R;
import com.solnevel.ios13.util.AppUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    private final Context context;
    private ArrayList<String> names;
    private LayoutInflater inflater;
    /**
     * sectionStarts and sectionLetters are built in the constructor and rebuilt by setNames.
     */
    private int[] sectionStarts; // Идеи по улучшению приветствуются
    /**
     * Holds one letter per entry of sectionStarts, at the same index; getSections returns this
     * array as it is.
     */
    private Character[] sectionLetters;

    /**
     * класс для хранения контакта
     */
    class ContactViewHolder {
        TextView nameView;
    }

    /**
     * класс для хранения заголовка секции
     */
    class HeaderViewHolder {
        TextView headerText;
    }

    public ContactAdapter(Context context, ArrayList<String> names) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.names = names;
        this.sectionStarts = computeSectionStarts();
        this.sectionLetters = computeSectionLetters();
    }

    /**
     * Применяет стандартный шрифт для контактов
     */
    private void applyFont(ContactViewHolder holder) {
        Typeface iosfont = AppUtils.getTypeface(context);
        holder.nameView.setTypeface(iosfont, Typeface.BOLD);
    }

    /**
     * Считанный список преворащается в массив
     *
     * @return - массив индексов начала секций, пустой для пустого списка
     */
    private int[] computeSectionStarts() {
        ArrayList<Integer> starts = new ArrayList<Integer>();
        if (this.names.size() > 0) {
            char prevLetter = this.names.get(0).charAt(0);
            starts.add(0);

            for (int i = 1; i < this.names.size(); i++) {
                if (this.names.get(i).charAt(0) != prevLetter) {
                    prevLetter = this.names.get(i).charAt(0);
                    starts.add(i);
                }
            }
            int[] starter = new int[starts.size()];
            for (int i = 0; i < starts.size(); i++) {
                starter[i] = starts.get(i);
            }
            return starter;
        } else return new int[0];
    }

    private Character[] computeSectionLetters() {
        // Reads sectionStarts, so it has to run after computeSectionStarts; for [0, 2] over Anna,
        // Alex, Boris it gives A and B.
        Character[] letters = new Character[this.sectionStarts.length];
        for (int i = 0; i < this.sectionStarts.length; i++) {
            letters[i] = this.names.get(this.sectionStarts[i]).charAt(0);
        }
        return letters;
    }

    /**
     * "#" always maps to the top. Any other letter returns the first name whose upper-cased
     * initial matches it ignoring case, or -1 when none does.
     */
    public int getPositionForLetter(String letter) {
        if (letter.equals("#"))
            return 0;
        else
            for (int i = 0; i < getCount(); i++) {
                if ((this.names.get(i).toUpperCase().charAt(0) + "").equalsIgnoreCase(letter)) {
                    return i;
                }
            }
        return -1;
    }

    /**
     * Используется для StickyListHeader
     *
     * @param position - позиция в списке
     * @return - код первой буквы
     */
    @Override
    public long getHeaderId(int position) {
        // The first character's char code serves as the id, so Boris gives 66, and case matters: a
        // and A get different headers.
        return names.get(position).subSequence(0, 1).charAt(0);
    }

    /**
     * Используется для StickyListHeader
     *
     * @param position    - позиция в списке
     * @param convertView - переданная вью
     * @param parent      - основной контейнер списка
     * @return - вью заголовка
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.headerText = (TextView) convertView.findViewById(R.id.text_header);
            convertView.setTag(holder);
        } else {
            // A recycled header view already carries its holder in the tag, so the lookup by id is
            // not repeated.
            holder = (HeaderViewHolder) convertView.getTag();
        }
        CharSequence headerChar = names.get(position).subSequence(0, 1);
        holder.headerText.setText(headerChar);
        return convertView;
    }

    /**
     * функция для обновления списка контактов
     *
     * @param names - список контактов
     */
    public void setNames(ArrayList<String> names) {
        this.names = names;
        // Sections are recomputed before notifyDataSetChanged so the list does not read stale
        // starts for the new names.
        this.sectionStarts = computeSectionStarts();
        this.sectionLetters = computeSectionLetters();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.names.size();
    }

    @Override
    public Object getItem(int i) {
        return this.names.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    /**
     * @param position позиция элемента
     * @return индекс секции
     */
    @Override
    public int getSectionForPosition(int position) {
        // Returns the index of the last section starting at or before position. With starts [0,
        // 2], position 1 stops at i = 1 and gives 0, while position 3 runs past the end and gives
        // 1.
        for (int i = 0; i < this.sectionStarts.length; i++) {
            if (position < this.sectionStarts[i]) {
                return i - 1;
            }
        }
        return this.sectionStarts.length - 1;
    }

    @Override
    public Object[] getSections() {
        return this.sectionLetters;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            holder = new ContactViewHolder();
            convertView = inflater.inflate(R.layout.item_contact, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvContactName);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        holder.nameView.setText(names.get(position));
        // The font is reapplied on every bind, recycled views included.
        applyFont(holder);

        return convertView;
    }
}
