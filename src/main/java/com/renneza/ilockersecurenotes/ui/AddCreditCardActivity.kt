/*
 * Shows an entry form for a bank card's number, holder name, expiry, CVV and background colour,
 * and hands the values back to the caller through setResult. onCreate applies the stored theme,
 * builds the toolbar and attaches a text watcher to each input; each watcher formats what is typed
 * and copies it onto the card preview above. A launch intent that carries EXTRA_CC_ID opens an
 * existing card in preview mode with the inputs hidden and a preview-only menu. previewMode and
 * currentBackgroundColor are shared by the menu, the save path and saved instance state.
 */
package com.renneza.ilockersecurenotes.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renneza.ilockersecurenotes.R
import com.renneza.ilockersecurenotes.utils.CardType
import com.renneza.ilockersecurenotes.utils.CreditCardUtils
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper
import kotlinx.android.synthetic.main.activity_add_credit_card.*
import java.util.UUID

class AddCreditCardActivity : AppCompatActivity() {

    /**
     * True hides the input layouts; onCreateOptionsMenu reads it to choose between the preview and
     * the edit menu.
     */
    private var previewMode = true
    /**
     * Background key "1" to "6", kept here so it can be saved across recreation and returned with
     * the result.
     */
    private var currentBackgroundColor = "1"

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, AddCreditCardActivity::class.java)
        /**
         * Builds the launch for an existing card; the EXTRA_CC_ID extra it adds is what starts
         * preview mode and keeps the card's ID on save.
         */
        fun newIntent(context: Context, ccID: String, ccNumber: String, ccName: String, ccExpire: String, ccCVV: String, ccBackgroundColor: String): Intent {
            return Intent(context, AddCreditCardActivity::class.java).apply {
                putExtra(EXTRA_CC_ID, ccID)
                putExtra(EXTRA_CC_NUMBER, ccNumber)
                putExtra(EXTRA_CC_NAME, ccName)
                putExtra(EXTRA_CC_EXPIRE, ccExpire)
                putExtra(EXTRA_CC_CVV, ccCVV)
                putExtra(EXTRA_CC_BG_COLOR, ccBackgroundColor)
            }
        }

        /**
         * The same keys name both the launch extras and the result extras, and EXTRA_CC_BG_COLOR
         * also keys the saved instance bundle.
         */
        const val EXTRA_CC_ID = "extra_cc_id"
        const val EXTRA_CC_NUMBER = "extra_cc_number"
        const val EXTRA_CC_NAME = "extra_cc_name"
        const val EXTRA_CC_EXPIRE = "extra_cc_expire"
        const val EXTRA_CC_CVV = "extra_cc_cvv"
        const val EXTRA_CC_BG_COLOR = "extra_cc_bg_color"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before choosing a theme, but used only when the stored setting is to follow the
        // device.
        val nightMode: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // 0 = light, 1 = dark, 2 = follow the device setting
        when (SharedPrefsHelper.getAppTheme(applicationContext)) {
            SharedPrefsHelper.APP_THEME_LIGHT -> setTheme(R.style.ActivityThemeLight)
            SharedPrefsHelper.APP_THEME_DARK -> setTheme(R.style.ActivityThemeDark)
            SharedPrefsHelper.APP_THEME_FOLLOW_SYSTEM -> {
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.ActivityThemeDark)
                } else {
                    setTheme(R.style.ActivityThemeLight)
                }
            }
        }
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_credit_card)
        toolbar.title = getString(R.string.add_bank_card)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // A new card starts in edit mode; the branch below switches back to preview mode only when
        // an ID was passed.
        previewMode(false)
        // Watchers are attached before the extras are copied in, so prefilled values also update
        // the preview text and the card type icon.
        credit_card_edt_expire.addTextChangedListener(getExpireTextWatcher())
        credit_card_edt_number.addTextChangedListener(getCardNumberTextWatcher())
        credit_card_edt_name.addTextChangedListener(getCardNameTextWatcher())
        credit_card_edt_cvv.addTextChangedListener(getCardCVVTextWatcher())

        if (intent.hasExtra(EXTRA_CC_ID)) {
            previewMode(true)
            credit_card_edt_expire.setText(intent.getStringExtra(EXTRA_CC_EXPIRE))
            credit_card_edt_number.setText(intent.getStringExtra(EXTRA_CC_NUMBER))
            credit_card_edt_name.setText(intent.getStringExtra(EXTRA_CC_NAME))
            credit_card_edt_cvv.setText(intent.getStringExtra(EXTRA_CC_CVV))
            setBankCardBackground(intent.getStringExtra(EXTRA_CC_BG_COLOR))
        }
        // A background picked before the activity was recreated is shown and saved again.
        savedInstanceState?.getString(EXTRA_CC_BG_COLOR)?.let { setBankCardBackground(it) }

        // Each button stores a fixed key that setBankCardBackground maps to one of six drawables.
        btn_bank_card_bg_1.setOnClickListener { setBankCardBackground("1") }
        btn_bank_card_bg_2.setOnClickListener { setBankCardBackground("2") }
        btn_bank_card_bg_3.setOnClickListener { setBankCardBackground("3") }
        btn_bank_card_bg_4.setOnClickListener { setBankCardBackground("4") }
        btn_bank_card_bg_5.setOnClickListener { setBankCardBackground("5") }
        btn_bank_card_bg_6.setOnClickListener { setBankCardBackground("6") }
    }

    /**
     * Only the colour key is added here; onCreate applies it after the launch extras, so a colour
     * picked before recreation wins over the one passed in.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_CC_BG_COLOR, currentBackgroundColor)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        // After menu_edit clears previewMode, invalidateOptionsMenu calls this again and the full
        // edit menu replaces the preview one.
        if (previewMode && intent.hasExtra(EXTRA_CC_ID)) {
            inflater.inflate(R.menu.action_add_credit_card_preview_mode, menu)
        } else {
            inflater.inflate(R.menu.action_add_credit_card, menu)
        }
        return true
    }

    /**
     * Both Up and save return the current field values to the caller; the method reports every
     * item as handled, including ones it does not match.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> returnDataAndExit()
            R.id.menu_save -> returnDataAndExit()
            R.id.menu_edit -> {
                previewMode(false)
                invalidateOptionsMenu()
            }
            R.id.menu_refresh -> clearAllData()
        }
        return true
    }

    /**
     * The key is stored before it is drawn, so save and recreation see it; an unmatched key such
     * as "7" shows drawable 1 but stays stored as "7".
     */
    private fun setBankCardBackground(color: String) {
        currentBackgroundColor = color
        when (color) {
            "2" -> credit_card_background.background = resources.getDrawable(R.drawable.bg_rounded_credit_card_2)
            "3" -> credit_card_background.background = resources.getDrawable(R.drawable.bg_rounded_credit_card_3)
            "4" -> credit_card_background.background = resources.getDrawable(R.drawable.bg_rounded_credit_card_4)
            "5" -> credit_card_background.background = resources.getDrawable(R.drawable.bg_rounded_credit_card_5)
            "6" -> credit_card_background.background = resources.getDrawable(R.drawable.bg_rounded_credit_card_6)
            else -> credit_card_background.background = resources.getDrawable(R.drawable.bg_rounded_credit_card_1)
        }
    }

    /**
     * GONE removes the five input sections from layout entirely, while the card preview itself
     * stays on screen.
     */
    private fun previewMode(preview: Boolean) {
        previewMode = preview
        val visibility = if (preview) View.GONE else View.VISIBLE
        credit_card_layout_card_expire.visibility = visibility
        credit_card_layout_card_number.visibility = visibility
        credit_card_layout_card_name.visibility = visibility
        credit_card_layout_card_cvv.visibility = visibility
        credit_card_layout_card_background.visibility = visibility
    }

    /**
     * The launching intent is reused as the result, so an existing card's ID goes back unchanged;
     * a new card gets a random UUID. The text is sent as displayed, including the spaces and slash
     * added by the watchers.
     */
    private fun returnDataAndExit() {
        val resultData: Intent = intent
        resultData.putExtra(EXTRA_CC_NUMBER, credit_card_edt_number.text.toString())
        resultData.putExtra(EXTRA_CC_NAME, credit_card_edt_name.text.toString())
        resultData.putExtra(EXTRA_CC_EXPIRE, credit_card_edt_expire.text.toString())
        resultData.putExtra(EXTRA_CC_CVV, credit_card_edt_cvv.text.toString())
        resultData.putExtra(EXTRA_CC_BG_COLOR, currentBackgroundColor)
        if (!resultData.hasExtra(EXTRA_CC_ID)) {
            resultData.putExtra(EXTRA_CC_ID, UUID.randomUUID().toString())
        }
        setResult(RESULT_OK, resultData)
        finish()
    }

    /**
     * Any type not listed, such as UNKNOWN, sets a transparent resource and so clears the icon.
     */
    private fun setCreditCardType(type: CardType) {
        val resource: Int = when (type) {
            CardType.VISA -> R.drawable.ic_visa
            CardType.MASTERCARD -> R.drawable.ic_mc
            CardType.DISCOVER -> R.drawable.ic_discovery
            CardType.AMEX -> R.drawable.ic_amex
            CardType.DINERSCLUB -> R.drawable.ic_dinner
            CardType.JCB -> R.drawable.ic_jcb
            CardType.MAESTRO -> R.drawable.ic_ma
            else -> android.R.color.transparent
        }
        credit_card_type.setImageResource(resource)
    }

    /**
     * Inserts or removes the slash in the expiry. Typing "125" gives "12/5", and deleting the "5"
     * from "12/5" leaves "12/", which becomes "12", so the slash disappears together with the
     * digit after it.
     */
    private fun getExpireTextWatcher(): TextWatcher {
        return object : TextWatcher {
            /**
             * onTextChanged runs before afterTextChanged, so this tells the later call whether the
             * edit removed or replaced characters.
             */
            var isDelete = false
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                isDelete = before != 0
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                val source = s.toString()
                val sb = StringBuilder()
                sb.append(source)
                val length = source.length
                // Formatting happens only at exactly three characters; a pasted "1225" has four
                // and gets no slash.
                if (length > 0 && length == 3) {
                    if (isDelete) {
                        sb.deleteCharAt(length - 1)
                    } else {
                        sb.insert(length - 1, "/")
                    }
                    // setText calls this watcher again, but the new length is 4 or 2, so that
                    // nested call does not reformat; the cursor is then moved to the end of the
                    // rewritten text.
                    credit_card_edt_expire.setText(sb)
                    credit_card_edt_expire.setSelection(credit_card_edt_expire.text!!.length)
                }

                if (length == 0) {
                    credit_card_validity.text = "MM/YY"
                } else {
                    credit_card_validity.text = sb
                }
            }
        }
    }

    /**
     * Groups the number into blocks of four by acting at lengths 5, 10, 15 and 20. Typing "12345"
     * gives "1234 5", and typing a further "9" after "1234 5678" gives "1234 5678 9". Deleting
     * back to "1234 " trims the trailing space and leaves "1234".
     */
    private fun getCardNumberTextWatcher(): TextWatcher {
        return object : TextWatcher {
            var isDelete = false
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                isDelete = before != 0
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                val source = s.toString()
                val sb = StringBuilder()
                sb.append(source)
                val length: Int = source.length
                if (length > 0 && length % 5 == 0) {
                    if (isDelete) {
                        sb.deleteCharAt(length - 1)
                    } else {
                        sb.insert(length - 1, " ")
                    }
                    // The nested watcher call made by setText sees a length that is not a multiple
                    // of five, for example 6 after "1234 5", so it does not insert again.
                    credit_card_edt_number.setText(sb)
                    credit_card_edt_number.setSelection(credit_card_edt_number.text!!.length)
                }

                // The type is looked up only once four characters exist; with one to three
                // characters the icon is left as it was.
                if (length >= 4) {
                    setCreditCardType(CreditCardUtils.cardType(source.trim()))
                }

                if (length == 0) {
                    credit_card_number.text = "XXXX XXXX XXXX XXXX"
                } else {
                    credit_card_number.text = sb
                }

                // An emptied field clears the type icon as well as showing the placeholder number.
                if (length == 0) {
                    setCreditCardType(CardType.UNKNOWN)
                }
            }
        }
    }

    /**
     * Whitespace-only input counts as empty and shows "CARD HOLDER"; any other input is copied to
     * the preview untrimmed.
     */
    private fun getCardNameTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val source = s.toString()
                if (source.trim().isNotEmpty()) {
                    credit_card_name.text = s.toString()
                } else {
                    credit_card_name.text = "CARD HOLDER"
                }
            }
        }
    }

    /**
     * Same rule as the name: blank input shows the "XXX" placeholder and anything else is copied
     * as typed.
     */
    private fun getCardCVVTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val source = s.toString()
                if (source.trim().isNotEmpty()) {
                    credit_card_cvv.text = s.toString()
                } else {
                    credit_card_cvv.text = "XXX"
                }
            }
        }
    }

    /**
     * Each setText("") runs its watcher, which puts the placeholders back and clears the type
     * icon. The background colour and any card ID are left unchanged.
     */
    private fun clearAllData() {
        credit_card_edt_expire.setText("")
        credit_card_edt_number.setText("")
        credit_card_edt_name.setText("")
        credit_card_edt_cvv.setText("")
        credit_card_edt_number.requestFocus()
    }
}
