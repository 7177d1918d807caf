/*
 * Shows notes as up to two sections, pinned then other, each a titled row holding a nested
 * two-column staggered grid run by its own NoteListAdapter. setNoteList keeps the full list in
 * backupData. refreshList rebuilds the visible notes from it by applying the current filter mode
 * and then the search keyword, splits them by pinned state, and recomputes the row types.
 * Selection lives in the two child adapters, and this adapter adds up their counts so a tap in
 * either grid knows whether any note in either grid is selected. Keyword search decrypts each
 * note's title and content with an Encrypter built from the stored passphrase.
 */
package com.renneza.ilockersecurenotes.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.renneza.ilockersecurenotes.R;
import com.renneza.ilockersecurenotes.database.entity.LabelEntity;
import com.renneza.ilockersecurenotes.database.entity.NoteEntity;
import com.renneza.ilockersecurenotes.encryption.Encrypter;
import com.renneza.ilockersecurenotes.ui.adapter.viewholder.NoteListViewHolder;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row view types: the title types inflate a section header and the list types a nested grid.
     */
    public static final int TYPE_PINNED_TITLE = 1;
    public static final int TYPE_PINNED_LIST = 2;
    public static final int TYPE_OTHER_TITLE = 3;
    public static final int TYPE_OTHER_LIST = 4;
    /**
     * Filter modes for getFilteredList; any value other than FILTER_NONE or FILTER_FAV takes the
     * archive branch.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_FAV = 1;
    public static final int FILTER_ARCHIVE = 2;
    private Context mContext;
    private Encrypter encrypter;
    /**
     * Notes left after filter and search, before the pinned split.
     */
    private List<NoteEntity> noteList = new ArrayList<>();
    /**
     * Copy of the last list given to setNoteList; every refresh starts from it, so changing filter
     * or keyword never drops notes for good.
     */
    private List<NoteEntity> backupData = new ArrayList<>();
    private List<NoteEntity> pinnedNotes = new ArrayList<>();
    private List<NoteEntity> otherNotes = new ArrayList<>();
    private NoteListAdapter pinnedNoteListAdapter;
    private NoteListAdapter otherNoteListAdapter;
    private NoteAdapterListener listener;
    /**
     * View type for each row position, rebuilt by updateTypes; mSize is its length and serves as
     * the item count.
     */
    private List<Integer> mType;
    private int mSize;
    private List<LabelEntity> mLabels;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * An empty keyword means no search; getSearchedList matches it case-insensitively.
     */
    private String currentKeyword = "";
    private int currentFilter = FILTER_NONE;

    public NoteAdapter(Context context, final NoteAdapterListener listener) {
        mContext = context;
        // Both child adapters receive this same Encrypter instance when they are constructed.
        encrypter = new Encrypter(SharedPrefsHelper.INSTANCE.getPassphrase(mContext));
        this.listener = listener;

        pinnedNoteListAdapter = new NoteListAdapter(context, encrypter, new NoteListAdapter.OnItemActionListener() {
            @Override
            public void onItemLongClick(NoteEntity note, int position) {
                // The arguments are evaluated before selectItem runs, so the flag is true when the
                // combined count was exactly one before this item was applied.
                pinnedNoteListAdapter.selectItem(position, selectingNoteCount() == 1);
                listener.showFooterAction();
            }

            @Override
            public void onItemClick(NoteEntity note, int position) {
                // A tap changes selection only while some note in either grid is already selected;
                // otherwise it opens the note.
                if (selectingNoteCount() > 0) {
                    pinnedNoteListAdapter.selectItem(position, selectingNoteCount() == 1);
                    listener.showFooterAction();
                } else
                    listener.openNoteDetail(note);
            }
        }, mLabels);
        // Same handling for the unpinned grid, still counting selections from both adapters.
        otherNoteListAdapter = new NoteListAdapter(context, encrypter, new NoteListAdapter.OnItemActionListener() {
            @Override
            public void onItemLongClick(NoteEntity note, int position) {
                otherNoteListAdapter.selectItem(position, selectingNoteCount() == 1);
                listener.showFooterAction();
            }

            @Override
            public void onItemClick(NoteEntity note, int position) {
                if (selectingNoteCount() > 0) {
                    otherNoteListAdapter.selectItem(position, selectingNoteCount() == 1);
                    listener.showFooterAction();
                } else
                    listener.openNoteDetail(note);
            }
        }, mLabels);
    }

    /**
     * A null list is ignored and keeps the current contents; otherwise backupData is replaced and
     * the views refreshed.
     */
    public void setNoteList(List<NoteEntity> list) {
        if (list != null) {
            backupData.clear();
            backupData.addAll(list);
            refreshList();
        }
    }

    /**
     * Null labels are stored but not forwarded, so the child adapters keep their previous labels.
     */
    public void setLabels(List<LabelEntity> noteLabels) {
        mLabels = noteLabels;
        if (noteLabels != null) {
            pinnedNoteListAdapter.setLabels(noteLabels);
            otherNoteListAdapter.setLabels(mLabels);
        }
        notifyDataSetChanged();
    }

    /**
     * Pinned and other notes give rows [pinned title, pinned list, other title, other list] and
     * size 4; only other notes give [other list] and size 1, so the other header appears only
     * below a pinned section; no notes give size 0.
     */
    private void updateTypes() {
        final List<Integer> types = new ArrayList<>();
        int size = 0;
        if (pinnedNotes != null && !pinnedNotes.isEmpty()) {
            types.add(TYPE_PINNED_TITLE);
            types.add(TYPE_PINNED_LIST);
            size += 2;
        }
        if (otherNotes != null && !otherNotes.isEmpty()) {
            if (!types.isEmpty()) {
                types.add(TYPE_OTHER_TITLE);
                size++;
            }
            types.add(TYPE_OTHER_LIST);
            size++;
        }
        mType = types;
        mSize = size;

    }

    /**
     * noteList must be rebuilt before the split, and updateTypes must run before
     * notifyDataSetChanged so the count and types match the new lists.
     */
    private void refreshList() {
        noteList.clear();
        noteList.addAll(getDisplayList());
        pinnedNotes.clear();
        otherNotes.clear();
        for (NoteEntity note : noteList) {
            if (note.isPined())
                pinnedNotes.add(note);
            else
                otherNotes.add(note);
        }
        updateTypes();
        notifyDataSetChanged();
    }

    private List<NoteEntity> getDisplayList() {
        return getSearchedList();
    }

    /**
     * Filtering runs first, so search only scans notes the current mode would show.
     */
    private List<NoteEntity> getSearchedList() {
        //Match keyword against decrypted content and title
        if (TextUtils.isEmpty(currentKeyword))
            return getFilteredList();
        else {
            List<NoteEntity> temporaryList = new ArrayList<>();
            for (NoteEntity note : getFilteredList())
                if (decrypt(note.getNoteContent()).toLowerCase().contains(currentKeyword.toLowerCase()) || decrypt(note.getNoteTitle()).toLowerCase()
                        .contains(currentKeyword.toLowerCase()))
                    temporaryList.add(note);
            return temporaryList;
        }
    }

    /**
     * A zero date means unset. Trashed notes are dropped in every mode; FILTER_NONE also drops
     * archived ones, and FILTER_FAV also needs a positive favorite date. Example: archiveDate 5
     * and trashedDate 0 appears only in archive mode.
     */
    private List<NoteEntity> getFilteredList() {
        List<NoteEntity> temporaryList = new ArrayList<>(backupData.size());
        for (NoteEntity note : backupData) {
            //Remove Trashed Notes
            if (currentFilter == FILTER_NONE) {
                if (note.getTrashedDate() == 0 && note.getArchiveDate() == 0)
                    temporaryList.add(note);
            } else if (currentFilter == FILTER_FAV) {
                if (note.getFavDate() > 0 && note.getTrashedDate() == 0 && note.getArchiveDate() == 0)
                    temporaryList.add(note);
            } else {
                if (note.getArchiveDate() > 0 && note.getTrashedDate() == 0)
                    temporaryList.add(note);
            }
        }

        return temporaryList;
    }

    /**
     * Each setter refreshes at once, so a search decrypts the filtered notes again on every
     * keyword change.
     */
    public void setFilterMode(int filterMode) {
        currentFilter = filterMode;
        refreshList();
    }

    public void setKeyword(String input) {
        currentKeyword = input;
        refreshList();
    }

    public void clearAllSelectedItems() {
        pinnedNoteListAdapter.clearAllSelectedItems();
        otherNoteListAdapter.clearAllSelectedItems();
    }

    /**
     * Selection is held only in the child adapters; these methods combine both.
     */
    public int selectingNoteCount() {
        return pinnedNoteListAdapter.selectingNoteCount() + otherNoteListAdapter.selectingNoteCount();
    }

    /**
     * Pinned selections come first in the returned list.
     */
    public List<NoteEntity> getSelectedNotes() {
        List<NoteEntity> selectedNotes = new ArrayList<>();
        selectedNotes.addAll(pinnedNoteListAdapter.getSelectedNotes());
        selectedNotes.addAll(otherNoteListAdapter.getSelectedNotes());
        return selectedNotes;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // section titles and note lists use different layouts
        if (viewType == TYPE_PINNED_TITLE || viewType == TYPE_OTHER_TITLE) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_section_title, parent, false);
            return new SectionTitleViewHolder(itemView);
        } else {
            NoteListViewHolder holder = new NoteListViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recycler_view, parent, false));
            // Decoration and layout are set once, when the holder is created, so rebinding does
            // not stack more decorations.
            int spacing = (int) mContext.getResources().getDimension(R.dimen.spacing_tiny);
            holder.getRecyclerView().addItemDecoration(new EqualSpacingItemDecoration(spacing));
            holder.getRecyclerView().setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            // Nested scrolling is off so the outer list handles scrolling.
            holder.getRecyclerView().setNestedScrollingEnabled(false);
            return holder;
        }

    }

    /**
     * Any decryption failure is logged and yields an empty string, which cannot contain a
     * non-empty keyword, so that field never matches.
     */
    private String decrypt(String data) {
        try {
            return encrypter.decrypt(data);
        } catch (Exception e) {
            Timber.tag("NoteAdapter").e(e);
        }
        return "";
    }

    /**
     * Call after the stored passphrase changes; later searches in this class decrypt with the new
     * Encrypter.
     */
    public void updatePassPhrase() {
        this.encrypter = new Encrypter(SharedPrefsHelper.INSTANCE.getPassphrase(mContext));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Title rows set text and scale the font. List rows attach the matching child adapter and
        // pass it the current split, so refreshList reaches the grids through this bind.
        int type = getItemViewType(position);
        if (type == TYPE_PINNED_TITLE || type == TYPE_OTHER_TITLE) {
            final SectionTitleViewHolder viewHolder = (SectionTitleViewHolder) holder;
            if (type == TYPE_PINNED_TITLE) {
                viewHolder.title.setText(mContext.getString(R.string.pinned));
                viewHolder.setUpFontSize(mContext);
            } else {
                viewHolder.title.setText(mContext.getString(R.string.other));
                viewHolder.setUpFontSize(mContext);
            }
        } else {
            final NoteListViewHolder viewHolder = (NoteListViewHolder) holder;
            RecyclerView recyclerView = viewHolder.getRecyclerView();
            if (type == TYPE_PINNED_LIST) {
                recyclerView.setAdapter(pinnedNoteListAdapter);
                pinnedNoteListAdapter.setData(pinnedNotes);
            } else {
                recyclerView.setAdapter(otherNoteListAdapter);
                otherNoteListAdapter.setData(otherNotes);
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears every subscription in the shared disposable set whenever any holder is recycled.
        disposables.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // mType is set only by updateTypes, so it exists only after a non-null setNoteList or a
        // filter or keyword change.
        return mType.get(position);
    }

    @Override
    public int getItemCount() {
        return mSize;
    }

    /**
     * Header row showing the pinned or other label.
     */
    static class SectionTitleViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public SectionTitleViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
        }

        /**
         * The size is the tiny font dimension in pixels times the stored multiplier, e.g. 12px ×
         * 1.5 = 18px; a null context leaves the size unchanged.
         */
        void setUpFontSize(Context context) {

            if (context != null) {
                float fontSizeMultiplier = SharedPrefsHelper.INSTANCE.getFontSizeSettings(context);

                title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.font_size_tiny) * fontSizeMultiplier);
            }

        }
    }

    /**
     * Host callbacks: open a note on a plain tap, and show the footer action after each selection
     * change.
     */
    public interface NoteAdapterListener {
        void openNoteDetail(NoteEntity note);

        void showFooterAction();
    }
}
