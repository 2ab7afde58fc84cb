package com.example.federico.stickercreator30

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.adapters.WhatsappPackAdapter
import com.example.federico.stickercreator30.guide_slides.SharePackGuide
import com.example.federico.stickercreator30.utility.DialogsUtility
import com.example.federico.stickercreator30.utility.GifUtility
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.PackSharer
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    // request codes, assigned on construction
    val WEB_SEARCH_STATIC: Int
    val CLOUD_SEARCH_STATIC: Int
    private lateinit var cutChosenView : View
    private lateinit var mainActivityConfig: MainActivityConfig
    internal lateinit var previewStickersGridView : RecyclerView


    private fun sharePack(){
        val packSharer = PackSharer(this)
        // currentStickerPathPack must be set before sharing; it throws if it is null.
        packSharer.sharePack(mainActivityConfig.currentStickerPathPack!!)
        hideStickerPackMenuNoAnimation()
    }



    private fun showSharePackGuide(){
        val intent = Intent(this, SharePackGuide::class.java)
        startActivity(intent)

        // Fade transition replaces the default animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }



    private fun refreshPackAdapter(){

        findViewById<View>(R.id.mainLoadingLayout).apply {
            isClickable = true
            alpha = 1f
        }
        // The overlay keeps blocking taps for the whole 300 ms fade; the adapter is only filled
        // once the fade ends.
        findViewById<View>(R.id.mainLoadingLayout).animate().alpha(0f).setDuration(300).withEndAction {
            findViewById<View>(R.id.mainLoadingLayout).apply {
                isClickable = false
            }
            (whatsAppGridView.adapter as WhatsappPackAdapter).addAll(mainActivityConfig.dataGetter!!.whatsAppPacks)

            //check guide
            val pref = mainActivityConfig.activity!!.applicationContext.getSharedPreferences("whatsapp_pref", Context.MODE_PRIVATE)
            // The flag defaults to true, so the guide shows on first run.
            val showGuide = pref?.getBoolean("showed_wha_guide_pack", true)
            if(showGuide!!){

                // The flag is cleared with commit before the guide opens, so it shows only once.
                pref.edit().putBoolean("showed_wha_guide_pack", false).commit()
                showWhatsAppGuide()
            }
        }

    }


    private fun pickImage() {
        DialogsUtility.showNewStickerSource({

            // A menu whose translationY equals the screen height is off-screen, so only a visible
            // menu is hidden.
            if(ScreenDimentionsReader.getReader(applicationContext)!!.heigth != stickersMenuLayout.translationY){
                hideStickersMenu()
            }
            if(ScreenDimentionsReader.getReader(applicationContext)!!.heigth != stickerPackMenuLayout.translationY){
                hideStickerPackMenu()
            }
            val mIntent = Intent(Intent.ACTION_GET_CONTENT)
            mIntent.type = "image/*"
            // Request code 1 marks a gallery pick.
            startActivityForResult(mIntent, 1)
            overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
        },{
            //emoji
            val emojiIntent = Intent(Intent.ACTION_VIEW)
            emojiIntent.setClass(this, EmojiActivity::class.java)

            // An empty 512×512 ARGB_8888 bitmap starts fully transparent; its temp file is the
            // emoji editor's starting image.
            val  img =  Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
            val tmp = StorageUtils.saveBitmapToTmpDir(img, "tmp_empty_", this)
            emojiIntent.putExtra("choosenBitmap", tmp.toString())
            startActivity(emojiIntent)
        },{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setClass(this, WebSearchActivity::class.java)
            intent.putExtra("creating_static_sticker", true)
            startActivityForResult(intent, WEB_SEARCH_STATIC)
            overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
        },{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setClass(this, CloudActivity::class.java)
            intent.putExtra("creating_static_sticker", true)
            startActivityForResult(intent, CLOUD_SEARCH_STATIC)
            overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)

        }, this)
    }

    /**
     * Without loading, this resets to the default spinner and hides the gif card, so the next call
     * starts from defaults.
     */
    private fun loadingUi(loading : Boolean, loadingGif : Boolean = false){
        val view = findViewById<View>(R.id.mainLoadingLayout)
        if(loading) {
            view.isClickable = true
            view.alpha = 1f

            if(loadingGif){
                findViewById<View>(R.id.mainLoadingGifCardView).visibility = View.VISIBLE
                findViewById<View>(R.id.progressBarLoading2).visibility = View.GONE
            }else{
                findViewById<View>(R.id.mainLoadingGifCardView).visibility = View.GONE
                findViewById<View>(R.id.progressBarLoading2).visibility = View.VISIBLE
            }

        }else{
            view.isClickable = false
            view.alpha = 0f

            //reset to default values
            findViewById<View>(R.id.mainLoadingGifCardView).visibility = View.GONE
            findViewById<View>(R.id.progressBarLoading2).visibility = View.VISIBLE
        }
    }

    private fun showImageSourceDialog() {
        DialogsUtility.showImageSourceDialog(33,mainActivityConfig.activity!!, supportFragmentManager, { loading ->
            loadingUi(loading, false)
        }) { resultType, uri, isTemp ->
            loadNextActivityFromChooseDialog(resultType, uri, isTemp)
        }
    }

    private fun startEditorImage(imageUri : Uri, cutChosen : Boolean) {

        val intent = Intent(Intent.ACTION_VIEW)

        if(cutChosen){
            // Cut leads to CropActivity, otherwise to the shape crop in CropFormActivity.
            intent.setClass(this, com.example.federico.stickercreator30.CropActivity::class.java)
        }else{
            intent.setClass(this, com.example.federico.stickercreator30.CropFormActivity::class.java)
        }



        intent.putExtra("imagePath", imageUri.toString())
        startActivity(intent)

        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }
    private fun createStickerWithInPack(imageUri : Uri, cutChosen : Boolean) {

        val intent = Intent(Intent.ACTION_VIEW)


        if(cutChosen){
            intent.setClass(this, com.example.federico.stickercreator30.CropActivity::class.java)
        }else{
            intent.setClass(this, com.example.federico.stickercreator30.CropFormActivity::class.java)
        }

        intent.putExtra("imagePath", imageUri.toString())
        // The pack editor also gets the grid's current child count and the pack name;
        // currentStickerPathPack must be set here.
        intent.putExtra("stickers_in_pack", previewStickersGridView.childCount)
        intent.putExtra("pack_name", mainActivityConfig.currentStickerPathPack!!)

        startActivity(intent)

        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    @Throws(IOException::class)
    private fun showChooseCropDialog(imageUri : Uri?, fromMainMenu : Boolean, cropMode : Int){

        val stream = contentResolver.openInputStream(imageUri!!)!!
        val gifUtility = GifUtility()
        // Only the stream's content decides the route: a gif goes to the gif crop dialog and never
        // sees the cut/form chooser.
        if(gifUtility.uriIsGif(stream)){
            DialogsUtility.showGifCrop(this, imageUri, cropMode, { resultType, uri, isTemp ->
                loadNextActivityFromChooseDialog(resultType, uri, isTemp)
            })
            // Returning here keeps the chooser below hidden for gifs.
            return
        }
        cutChosenView.visibility = View.VISIBLE
        cutChosenView.isClickable = true

        // Both choices pass fromMainMenu through, so the same chooser serves the standalone editor
        // and adding to the current pack.
        findViewById<View>(R.id.smartCutChooseLayout).setOnClickListener {
            //start cut activity
            loadNextActivityFromChooseDialog(fromMainMenu, imageUri, true)
        }
        findViewById<View>(R.id.formCropChooseLayout).setOnClickListener {
            //start form crop layout
            loadNextActivityFromChooseDialog(fromMainMenu, imageUri, false)
        }

    }


    /**
     * The chooser is hidden and made non-clickable first, so it can't be tapped again while the
     * loading overlay is shown.
     */
    private fun loadNextActivityFromChooseDialog(fromMainMenu : Boolean, imageUri : Uri, cutChosen : Boolean){
        cutChosenView.visibility = View.GONE
        cutChosenView.isClickable = false
        //show loading overlay
        findViewById<View>(R.id.mainLoadingLayout).apply {
            isClickable = true
            alpha = 1f
        }

        if(fromMainMenu){
            startEditorImage(imageUri, cutChosen)
        }else{
            createStickerWithInPack(imageUri, cutChosen)
        }

        // The overlay stays up and clickable for 600 ms after the next screen is started, so taps
        // during the transition don't reach this screen.
        GlobalScope.launch(Dispatchers.Main) {
            delay(600)
            findViewById<View>(R.id.mainLoadingLayout).apply {
                isClickable = false
                alpha = 0f
            }
        }

    }






    companion object{
        private fun isAppAvailable(context: Context): Boolean {
            val pm: PackageManager = context.getPackageManager()
            return try {
                // NameNotFoundException means the package is not installed, which is reported as
                // false.
                pm.getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
