/*
 * Shows the settings screen: an author name kept in the "whatsapp_pref" preferences, a horizontal
 * list of imported PNG images that can be removed, and a bottom menu to repair packs or reset the
 * JSON file. The menu card is hidden by placing it one screen height down. Both the dim overlay's
 * click and the back key compare its translationY with that height to decide whether it is open.
 * Repair and reset call JsonFileManager directly. A main-thread coroutine then holds the loading
 * overlay for 1700 ms and shows a snackbar with the result, lifting the repair button while the
 * snackbar is visible.
 */
package com.example.federico.stickercreator30

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.adapters.RecycleAdapterImportedImage
import com.example.federico.stickercreator30.guide_slides.WhatsAppPackGuideActivity
import com.example.federico.stickercreator30.utility.DataGetter
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * Nullable but assigned in onCreate; its alpha and isClickable together mark the loading
     * overlay as shown, which onBackPressed reads.
     */
    private var loadingLayout : View? = null
    /**
     * Full-screen layer behind the menu card; it is clickable and dimmed only while the menu is
     * shown.
     */
    private lateinit var fabRelative : View
    private lateinit var menuLayout : View
    private lateinit var repairFab : View

    private lateinit var repairJsonView : View
    private lateinit var deleteJsonView: View
    private lateinit var authorInput : EditText
    private lateinit var prefs : SharedPreferences

    /**
     * Built in onCreate from getImportedImages; the remove dialog refreshes it after changing the
     * list.
     */
    private var recycleAdapterImportedImage : RecycleAdapterImportedImage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setTitle(getText(R.string.settings_title))
        authorInput = findViewById(R.id.authorInputEditText)

        prefs = applicationContext.getSharedPreferences(
            "whatsapp_pref", Context.MODE_PRIVATE
        )

        // Falls back to "me" when no author has been saved; the field is written back only in
        // onBackPressed.
        authorInput.setText(prefs.getString("author","me"))

        findViewById<View>(R.id.showWhatsAppGuideTextView).setOnClickListener {
            startActivity(
                Intent(this, WhatsAppPackGuideActivity::class.java)
            )
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        loadingLayout = findViewById(R.id.loadingJsonSettingLayout)

        repairJsonView = findViewById(R.id.rippleRepairPacks)
        repairJsonView.setOnClickListener {
            // Any mode other than -2 means repair; 0 is used here.
            repairJsonFile(0)
        }

        deleteJsonView = findViewById(R.id.rippleResetApp)
        deleteJsonView.setOnClickListener {
            showDeletingDialog()
        }

        fabRelative = findViewById(R.id.settingsFabRelative)
        fabRelative.setOnClickListener {
            // Any translationY other than the screen height means the menu is open, so a tap on
            // the overlay closes it. menuLayout is assigned below, but before any tap can arrive.
            if(menuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth){
                hideRepairMenu()
            }
        }
        // Starts unclickable to match the hidden menu; showRepairMenu and hideRepairMenu toggle
        // it.
        fabRelative.isClickable = false

        menuLayout = findViewById(R.id.repairJsonCardView)
        // Pushes the card one screen height down, the hidden position that the open checks compare
        // against.
        menuLayout.translationY = ScreenDimentionsReader.getReader(applicationContext)!!.heigth
        menuLayout.alpha = 1f

        repairFab = findViewById(R.id.repairJsonFab)
        repairFab.setOnClickListener {
            showRepairMenu()
        }

        val recyclerView = findViewById<RecyclerView>(R.id.importedRecycledView)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext,LinearLayoutManager.HORIZONTAL,false)
        recycleAdapterImportedImage = RecycleAdapterImportedImage(this,R.layout.nested_grid_item,getImportedImages())
        recyclerView.adapter = recycleAdapterImportedImage

        // With no imported images the whole card is hidden.
        if(recycleAdapterImportedImage!!.itemCount < 1){
            findViewById<View>(R.id.importedCardView).visibility = View.GONE
        }

    }

    /**
     * Asks before removing an imported image. On confirm it deletes the file at path, removes the
     * item at position from data, refreshes the whole adapter and hides the card once data is
     * empty. setCancelable(false) leaves only the two buttons to close the dialog.
     */
    fun launchRemoveDialog(path : String, data : ArrayList<*>,position: Int){
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.sure_to_remove_imported_image))
        dialog.setPositiveButton(
            getString(R.string.ok_sticker_rename),
            DialogInterface.OnClickListener { dia, id ->
                File(path).delete()
                data.removeAt(position)
                recycleAdapterImportedImage!!.notifyDataSetChanged()
                if(data.isEmpty()){
                    findViewById<View>(R.id.importedCardView).visibility = View.GONE
                }
                dia.cancel()
            })
        dialog.setNegativeButton(
            getString(R.string.cancel),
            DialogInterface.OnClickListener { dia, id ->
                dia.cancel()
            })

        val removeImageDialog = dialog.create()
        removeImageDialog.setCancelable(false)
        removeImageDialog.show()
    }

    /**
     * Lists the .png files in the imported emojis directory through DataGetter.
     */
    private fun getImportedImages() : ArrayList<*> {
        val folder = StorageUtils.getImportedEmojisDirectory(applicationContext)
        return DataGetter.getPreviewStickersData(folder.path,".png")
    }

    /**
     * Warns before a reset; confirming calls repairJsonFile(-2), and setCancelable(false) leaves
     * only the two buttons to close the dialog.
     */
    private fun showDeletingDialog(){
        val builder = AlertDialog.Builder(this)

        val message = TextView(applicationContext)
        message.setText(R.string.warning_message_resetting)
        message.setPadding(25,25,25,25)
        message.setTextColor(
            ContextCompat.getColor(applicationContext, R.color.infoColor))
        builder.setView(message)

        builder.setTitle(
            getString(R.string.warning_label_title)
        )
        builder.setPositiveButton(
            getString(R.string.ok_sticker_rename),
            DialogInterface.OnClickListener { dialog, which ->
                repairJsonFile(-2)
            }
        )
        builder.setNegativeButton(
            getString(R.string.cancel),
            DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
            }
        )
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Shows a snackbar attached to fabRelative and, as it appears, raises repairFab by 88% of its
     * height over 200 ms. For example, a 100 px button moves to -88 px. When the snackbar is
     * dismissed, the button returns to 0 over 250 ms.
     */
    private fun showInfoSnackBar(messageID : Int,visibleLength : Int){
        Snackbar.make(fabRelative,
            getText(messageID),
            visibleLength)
            .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)

                    repairFab.animate().translationY(0F).setDuration(250L)
                }
            }).show()

        repairFab.animate().translationY(-repairFab.height*0.88f).setDuration(200L)
    }

    /**
     * A mode of -2 resets the JSON file. Any other value, such as the 0 passed from onCreate,
     * repairs the packs. A failure is printed, and the overlay is followed by an error snackbar.
     */
    private fun repairJsonFile(mode : Int){
        // Closes the menu and shows the loading overlay before the JSON work starts.
        hideRepairMenu()
        loadingLayout!!.isClickable = true
        loadingLayout!!.alpha = 1f
        // Set by either catch block and read later by the coroutine to pick the message.
        var failed = false
        if(mode == -2){
            // Reset the json file
            try {
                JsonFileManager(applicationContext).resetJsonFile()
            }catch(exx : Exception){
                exx.printStackTrace()
                failed = true
            }
        }else{
            try {
                JsonFileManager(applicationContext).repairPacks(this)
            }catch(exx : Exception){
                exx.printStackTrace()
                failed = true
            }
        }

        // The JSON work has already returned at this point. The coroutine only keeps the overlay
        // up 1700 ms longer, then shows one of three messages: error, reset done, or repair done.
        GlobalScope.launch(Dispatchers.Main){
            delay(1700)
            loadingLayout!!.isClickable = false
            loadingLayout!!.alpha = 0f
            if(failed){
                showInfoSnackBar(R.string.error_message,Snackbar.LENGTH_SHORT)
            }else if(mode == -2){
                showInfoSnackBar(R.string.done_please_delete_packs,Snackbar.LENGTH_SHORT)
            }else{
                showInfoSnackBar(R.string.done_label,Snackbar.LENGTH_SHORT)
            }

        }
    }


    private fun showRepairMenu(){
        fabRelative.isClickable = true
        fabRelative.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.black_overlay))
        // Targets the overlay's height minus the repair layout's height. For example, an overlay
        // of 1800 px and a repair layout of 400 px give a translationY of 1400 px.
        menuLayout.animate().translationY(-findViewById<View>(R.id.repairLayout).height.toFloat() + fabRelative.height.toFloat())
    }

    private fun hideRepairMenu(){
        fabRelative.isClickable = false
        fabRelative.setBackgroundColor(Color.TRANSPARENT)
        // Back to one screen height, the value the open checks compare against.
        menuLayout.animate().translationY(ScreenDimentionsReader.getReader(applicationContext)!!.heigth)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu,menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.actionInfo){
            startActivity(Intent(this,InfoActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        // Returns true for every item, so no item is passed on to the superclass.
        return true
    }

    override fun onBackPressed() {
        // Hides the loading overlay if it is showing; a coroutine already launched by
        // repairJsonFile still runs and shows its snackbar.
        if(loadingLayout!!.isClickable){
            loadingLayout!!.isClickable = false
            loadingLayout!!.alpha = 0f
        }
        val editor = prefs.edit()

        // An empty field keeps the previously saved author, and commit writes synchronously. This
        // runs on every back press, including one that only closes the menu.
        if(authorInput.text.toString().length > 0){
            editor.putString("author",authorInput.text.toString())
            editor.commit()
        }

        // With the menu open, back only closes it; otherwise the activity finishes with a fade.
        if(menuLayout.translationY != ScreenDimentionsReader.getReader(applicationContext)!!.heigth){
            hideRepairMenu()
        }else{
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

    }
}
