/*
 * Feeds a RecyclerView with one mixed list of note attachments (pictures, audio clips and credit
 * cards), held in media and kept newest first by creation date. Each add method converts its input
 * into Media items, skips items already present by equality, re-sorts the whole list and redraws
 * everything. getItemViewType picks a type from the item's runtime class, onCreateViewHolder
 * inflates the matching holder, and onBindViewHolder casts back to that holder, so these three
 * must stay in step. Side lists record the image paths and the voice records that were actually
 * added.
 */
package com.renneza.ilockersecurenotes.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.common.util.UriUtil
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.database.entity.Audio
import com.renneza.ilockersecurenotes.database.entity.CreditCard
import com.renneza.ilockersecurenotes.database.entity.CreditCardModel
import com.renneza.ilockersecurenotes.database.entity.Media
import com.renneza.ilockersecurenotes.database.entity.Picture
import com.renneza.ilockersecurenotes.database.entity.VoiceEntity
import com.renneza.ilockersecurenotes.utils.AudioUtils
import com.renneza.ilockersecurenotes.utils.CardType
import com.renneza.ilockersecurenotes.utils.CreditCardUtils
import com.renneza.ilockersecurenotes.utils.DateTimeUtils
import com.renneza.ilockersecurenotes.utils.StringUtils

import java.io.File
import java.util.Date

class NoteMediaAdapter(val context: Context) :
    RecyclerView.Adapter<NoteMediaAdapter.MediaHolder>() {
    /**
     * Called with the tapped item from each bound row; while null, taps do nothing.
     */
    var onMediaClickListener: ((Media) -> Unit)? = null

    /**
     * Public and mutable; direct changes made here are not shown until a notify call.
     */
    val media: MutableList<Media> = mutableListOf()

    /**
     * Tracks paths of pictures added through addImages and removed through removeImage; nothing
     * here reads it.
     */
    private val imagesPath: ArrayList<String> = arrayListOf()
    /**
     * Holds only the voices whose Audio was new, in the order they were added rather than the
     * sorted display order.
     */
    private val voicesList: ArrayList<VoiceEntity> = arrayListOf()

    override fun getItemViewType(position: Int): Int {
        // Any item that is neither Picture nor Audio is reported as CREDIT_CARD, so
        // onBindViewHolder treats every other Media item as a CreditCard.
        return when (media[position]) {
            is Picture -> PICTURE
            is Audio -> AUDIO
            else -> CREDIT_CARD
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaHolder {
        val inflater = LayoutInflater.from(context)
        // viewType comes from getItemViewType, so the holder class matches the item class that is
        // bound later.
        return when (viewType) {
            PICTURE -> PictureHolder(inflater.inflate(R.layout.list_item_note_picture, parent, false))
            AUDIO -> AudioHolder(inflater.inflate(R.layout.list_item_note_audio, parent, false))
            else -> CreditCardHolder(inflater.inflate(R.layout.list_item_note_credit_card, parent, false))
        }
    }

    override fun onBindViewHolder(holder: MediaHolder, position: Int) {
        val item = media[position]
        when {
            item is Picture -> {
                // The file path becomes a file URI, and Glide loads it asynchronously into the
                // recycled ImageView.
                val uri = UriUtil.getUriForFile(File(item.path))
                Glide.with(context).load(uri).into((holder as PictureHolder).imgPicture)
            }

            item is Audio -> {
                holder as AudioHolder
                // length is the duration in milliseconds that addVoices worked out when the item
                // was created.
                holder.tvAudioLength.text = DateTimeUtils.convertMillisecsToReadableTime(item.length)
                holder.tvAudioName.text = item.name

            }

            else -> {
                holder as CreditCardHolder
                val creditCard: CreditCard = item as CreditCard
                // Shows only what StringUtils.getLastNumber takes from the card number.
                holder.tvCardNumber.text = StringUtils.getLastNumber(creditCard.cardNumber)
                // The brand is derived from the number; unknown types get a transparent image so a
                // recycled holder does not keep the previous card's logo.
                when (CreditCardUtils.cardType(creditCard.cardNumber)) {
                    CardType.VISA -> holder.tvCardType.setImageResource(R.drawable.ic_visa)
                    CardType.MASTERCARD -> holder.tvCardType.setImageResource(R.drawable.ic_mc)
                    CardType.AMEX -> holder.tvCardType.setImageResource(R.drawable.ic_amex)
                    CardType.DINERSCLUB -> holder.tvCardType.setImageResource(R.drawable.ic_dinner)
                    CardType.MAESTRO -> holder.tvCardType.setImageResource(R.drawable.ic_ma)
                    CardType.DISCOVER -> holder.tvCardType.setImageResource(R.drawable.ic_discovery)
                    CardType.JCB -> holder.tvCardType.setImageResource(R.drawable.ic_jcb)
                    else -> holder.tvCardType.setImageResource(android.R.color.transparent)
                }
            }
        }
        // Set on every bind, replacing the listener left by the holder's previous item.
        holder.rootView.setOnClickListener { onMediaClickListener?.invoke(item) }
    }

    override fun getItemCount(): Int {
        return media.size
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * Pictures
     * ---------------------------------------------------------------------------------------------
     */
    fun addImages(images: Map<Date, String>) {
        // Each map entry becomes a Picture from its path and date; entries equal to an existing
        // item are dropped, so calling again with the same map adds nothing.
        images.map { Picture(it.value, it.key) }
            .filter { !media.contains(element = it) }
            .forEach { image ->
                media.add(image)
                imagesPath.add(image.path)
            }
        // The sort spans all kinds, so pictures, audio and cards are interleaved by date.
        if (media.size > 1) {
            media.sortByDescending { it.createdDate }
        }
        notifyDataSetChanged()
    }

    fun removeImage(image: String) {
        // Matches by path across every kind of item, and only the first match is removed.
        val imageToRemove = media.firstOrNull { it.path == image }
        if (imageToRemove != null) {
            media.remove(imageToRemove)
            imagesPath.remove(image)
            notifyDataSetChanged()
        }
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * Credit card
     * ---------------------------------------------------------------------------------------------
     */
    fun addCreditCardList(creditCardList: List<CreditCardModel>) {
        // Existing cards are dropped first, so the list passed in replaces all cards rather than
        // adding to them.
        media.removeAll { it is CreditCard }
        creditCardList
            .map { CreditCard(StringUtils.parseStringToDate(it.createdDate), it.id, it.number) }
            .filter { !media.contains(element = it) }
            .forEach { media.add(it) }
        if (media.size > 1) {
            media.sortByDescending { it.createdDate }
        }
        notifyDataSetChanged()
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * Audios
     * ---------------------------------------------------------------------------------------------
     */
    fun addVoices(voices: List<VoiceEntity>) {
        voices.forEach { voice ->
            val path = voice.path
            // The duration is read for every voice, including ones later skipped as duplicates.
            val length = AudioUtils.getAudioDuration(context, path)
            val audio = Audio(
                path,
                length,
                voice.name,
                voice.createdDate
            )
            // A duplicate voice is also kept out of voicesList, which keeps the two lists in step.
            if (!media.contains(element = audio)) {
                media.add(audio)
                voicesList.add(voice)
            }
        }
        if (media.size > 1) {
            media.sortByDescending { it.createdDate }
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself, so later adds and clearAudio show through to the caller.
     */
    fun getVoices(): List<VoiceEntity> {
        return voicesList
    }

    /**
     * No notify call here, so the list is not redrawn until a later add or refresh.
     */
    fun clearAudio() {
        media.removeAll { it is Audio }
        voicesList.clear()
    }

    /**
     * Base holder exposing the row root so onBindViewHolder can attach the click listener for any
     * kind.
     */
    open class MediaHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    class PictureHolder(rootView: View) : MediaHolder(rootView) {
        val imgPicture = rootView.findViewById<ImageView>(R.id.img_note_picture)
    }

    class AudioHolder(rootView: View) : MediaHolder(rootView) {
        val tvAudioLength = rootView.findViewById<TextView>(R.id.tv_audio_length)
        val tvAudioName = rootView.findViewById<TextView>(R.id.tv_audio_name)
    }

    class CreditCardHolder(rootView: View) : MediaHolder(rootView) {
        val tvCardNumber = rootView.findViewById<TextView>(R.id.tv_card_number)
        val tvCardType = rootView.findViewById<ImageView>(R.id.tv_card_type)
    }

    companion object {
        /**
         * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private const val PICTURE = 1
        private const val AUDIO = 2
        private const val CREDIT_CARD = 3
    }
}
