package com.example.federico.stickercreator30

import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.adapters.GridAdapterPreviewStickers
import com.example.federico.stickercreator30.adapters.ImageItem
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.example.federico.stickercreator30.whatsapp_stuff.StickerContentProvider
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    lateinit var mainActivityConfig: MainActivityConfig

    lateinit var welcomeLayout: LinearLayout
    private lateinit var fabRelative: View

    private lateinit var stickerPackMenuLayout: View
    lateinit var previewStickersGridView: RecyclerView

    var snackbarPack: Snackbar? = null
    var convertViewPack : View? =null


    //show the pack menu
    private fun showStickerPackMenuNoAnimation(path: String,data:ArrayList<*>,position: Int,currentView : View){


        // Opening a pack while the undo snackbar for a deleted pack is showing commits that
        // deletion now. It clears the deletePack flag first, then deletes the pack.
        if(snackbarPack!=null && snackbarPack!!.isShown){
            mainActivityConfig.deletePack = false
            snackbarPack!!.dismiss()
            // This must run before currentStickerPathPack is overwritten below, because it still
            // holds the path of the pack being deleted.
            PacksUtils.deleteStickerPack(mainActivityConfig.currentStickerPathPack!!, applicationContext)

            // If that deletion emptied the pack list, the welcome layout fades back in over 250
            // ms.
            if(data.isEmpty()){
                welcomeLayout.animate().alpha(1F).setDuration(250).start()
            }
        }

        fabRelative.setBackgroundColor(ContextCompat.getColor(applicationContext,R.color.black_overlay))





        // Position, view and path are stored before the load starts, because the preview code
        // reads currentStickerPathPack.
        mainActivityConfig.positionPack =  position
        convertViewPack = currentView
        mainActivityConfig.currentStickerPathPack = path

        //populate the grid with the stickers
        asyncLoadStickersInPack()
        GlobalScope.launch (Dispatchers.Main){
            // The 400 ms wait lets the option layout be measured, since height reads 0 before
            // layout.
            delay(400)
            val height = findViewById<View>(R.id.stickerPackOptionLayoutLinear).height
            // Shifts the menu up by its own height minus the fab area. For example, a 600 px menu
            // and 150 px fab give a translationY of -450.
            stickerPackMenuLayout.translationY = (-height + fabRelative.height).toFloat()
        }

    }

    fun setUpPreviewStickersOnClick(position: Int){
        // Records which sticker is being edited, so the add-sticker layout can apply the emoji to
        // that index.
        mainActivityConfig.changingEmojiIndex = position
        val picture = (previewStickersGridView.adapter as GridAdapterPreviewStickers).getItem(position)
        showAddStickerToPackLayout(Uri.fromFile(File(picture)))
    }

    fun currentPackIsAnimated():Boolean{
        // The animated flag comes from the pack at positionPack, so positionPack must be a valid
        // index into the adapter data.
        return whatsAppAdapterData()[mainActivityConfig.positionPack].animated
    }

    fun loadStickerPackPreview(previewData: ArrayList<ImageItem>){

        val assignedEmojis = getStickersAssignedEmojis(mainActivityConfig.currentStickerPathPack!!)
        previewStickersGridView.adapter = GridAdapterPreviewStickers(this,R.layout.stickers_item_preview,previewData,assignedEmojis)

        val packName = findViewById<TextView>(R.id.packPreviewtextView)
        // The pack name is the last path segment, so "/files/packs/Cats" shows "Cats".
        packName.text = mainActivityConfig.currentStickerPathPack!!.substring(mainActivityConfig.currentStickerPathPack!!.lastIndexOf("/")+1)
        packName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                createNewPack(true)
            }
        })



        val packLength = previewData.size
        val stickerCount = findViewById<TextView>(R.id.previewStickersCountTextView)
        stickerCount.text =  getText(R.string.stickers_string).toString() + " $packLength"

        refreshProvider(previewData.size)

        try {
            // An empty key means the JSON file holds no id for this pack, so the button only shows
            // an error message.
            val key  = JsonFileManager(applicationContext).getPackId(packName.text.toString())
            if(key != ""){
                if(PacksUtils.packAddedToWhatsApp(mainActivityConfig.activity!!,JsonFileManager(applicationContext).getPackId(packName.text.toString()))){

                    //the pack is already in WhatsApp: the button does nothing
                    findViewById<View>(R.id.uploadToWhatsappBtn).setOnClickListener { }
                    PacksUtils.changePackUi(true,
                        findViewById<ImageView>(R.id.addToWhatsapp_Icon),
                        findViewById<TextView>(R.id.addToWhatsapp_textView),
                        findViewById<CardView>(R.id.addToWhatsapp_backgroundView))

                }else{


                    PacksUtils.changePackUi(false,
                        findViewById<ImageView>(R.id.addToWhatsapp_Icon),
                        findViewById<TextView>(R.id.addToWhatsapp_textView),
                        findViewById<CardView>(R.id.addToWhatsapp_backgroundView))

                    //set the button to upload the sticker pack to WhatsApp
                    findViewById<View>(R.id.uploadToWhatsappBtn).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            // Upload needs at least three stickers, the same threshold
                            // refreshProvider uses.
                            if(packLength >2){
                                PacksUtils.uploadPackToWhatsApp(mainActivityConfig.activity!!,packName.text.toString(),key)
                                Log.d("uploadingToWhatsApp","done.")
                            }else{
                                showInfoSnackBar(R.string.at_least_three_stickers, -1)

                            }
                        }

                    })
                }
            }else{
                Log.d("uploadingToWhatsApp","error.")


                PacksUtils.changePackUi(false,
                    findViewById<ImageView>(R.id.addToWhatsapp_Icon),
                    findViewById<TextView>(R.id.addToWhatsapp_textView),
                    findViewById<CardView>(R.id.addToWhatsapp_backgroundView))
                findViewById<View>(R.id.uploadToWhatsappBtn).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // With three or more stickers but no id, the user is told to repair the
                        // pack instead.
                        if(packLength <3){
                            showInfoSnackBar(R.string.at_least_three_stickers, -1)
                            Log.d("uploadingToWhatsApp","error. showing message...")

                        }else{
                            showInfoSnackBar(R.string.error_with_pack_try_repair, -1)
                        }

                    }

                })
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun asyncLoadStickersInPack(){
        //populate the array with the stickers
        GlobalScope.launch(Dispatchers.Main) { loadStickersInPack(this@MainActivity)}
    }

    private fun refreshProvider(packSize:Int){

        // The content provider is only re-initialised for packs with at least three stickers.
        // Smaller packs skip it.
        if(packSize>2){
            try {


                (applicationContext.contentResolver.acquireContentProviderClient("com.example.stickercreator30.stickercontentprovider")!!.localContentProvider as StickerContentProvider).initResolver()

            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns null when the emoji data cannot be read, and the adapter is built with that null.
     */
    private fun getStickersAssignedEmojis(currentStickerPathPack : String): ArrayList<String>? {

        return try {
            JsonFileManager(applicationContext).readAssignedEmojis(currentStickerPathPack)
        }catch (e:Exception){
            e.printStackTrace()
            null
        }
    }


    private fun launchRemoveStickerDialog(position: Int){
        // Initialize a new instance of the alert dialog builder
        val builder = AlertDialog.Builder(this@MainActivity)

        // Set the alert dialog title
        builder.setTitle(getString(R.string.sure_to_remove_sticker))

        // Set a positive button and its click listener on alert dialog
        builder.setPositiveButton(getString(R.string.ok_sticker_rename)){dialog, which ->
            // Do something when user press the positive button
            stickerPackMenuLayout.isClickable = false


            hideAddToStickerPackLayout()
            try{
                //delete the picture from the json file and from the storage

                val path = (previewStickersGridView.adapter as GridAdapterPreviewStickers).getItem(position)
                // The JSON entry is removed before the file is deleted, and the grid is reloaded
                // only after both steps.
                JsonFileManager(applicationContext).removeStickerFromPack(mainActivityConfig.currentStickerPathPack!!,path)
                File(path).delete()

                asyncLoadStickersInPack()

            }catch (e:Exception){
                e.printStackTrace()
                Toast.makeText(mainActivityConfig.activity!!.applicationContext,"Error, please try again",Toast.LENGTH_SHORT).show()
            }
            // The menu becomes clickable again even when removal failed.
            stickerPackMenuLayout.isClickable = true
            dialog.cancel()
        }



        // Set the neutral/cancel button click listener
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }

        // setCancelable(false) means only the two buttons can close the dialog.
        val dialog = builder.create()
        //avoid to close the window
        dialog.setCancelable(false)
        // Display the alert dialog on interface
        dialog.show()

    }

    fun hideStickerPackMenu(){
        //undo the background

        fabRelative.setBackgroundColor(Color.TRANSPARENT)


        // Slides the menu down by the full screen height, which moves it off-screen.
        stickerPackMenuLayout.animate().translationY(ScreenDimentionsReader.getReader(applicationContext)!!.heigth.toFloat())


    }
}
