/*
 * Lets the user preview the frames held in App.bitmapList2 and then write them out as a GIF that
 * is either saved or shared. A background thread steps a frame index every sudu milliseconds and
 * posts message 1, and the handler shows that frame. The save and share buttons read the file
 * name, loop count and quality choice, build the GIF on a worker thread and post message 2 or 3.
 * When type is not 2, the handler then calls startYaSuo, which runs the bundled gifsicle binary
 * into a second file and posts message 4; the compressed file then replaces the first one. Worker
 * threads only set fields such as isHeChengSuccess and isYaSuoSuccess, which the handler reads
 * back, and onDestroy recycles and clears the shared bitmap list.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.Activity
import android.graphics.Bitmap
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.RadioGroup

import com.blankj.utilcode.util.FileUtils
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.base.BasePresent
import com.example.yinleme.zhuanzhuandashi.bean.ImageSelectBean
import com.example.yinleme.zhuanzhuandashi.manager.FilesImageManager
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_save_gif.*

import java.io.File

class SaveGifActivity : BaseActivity<BasePresent>() {
    /**
     * True when the share button started the current run and false for save; only message 4 reads
     * it, to choose between sharing and recording the save.
     */
    var isfenxiang = false//是否点击的是保存还是分享
    //创建一个handler对象等待子线程的消息
    val handler: Handler = object : Handler() {
        // The no-argument Handler binds to the looper of the thread that built the activity, so
        // every code here runs on the main thread. The codes are 1 for a preview frame, 2 for a
        // GIF built by save, 3 for a GIF built by share and 4 for compression finished.
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                // arg1 is already reduced modulo the list size by the loop thread. The flag check
                // drops frames that were queued after save or onDestroy set isLoopExit, so nothing
                // is drawn from a list that onDestroy has recycled and cleared.
                1 -> {
                    //异步发送已加载好的图片
                    if (isLoopExit) {
                        return
                    }
                    activity_save_git_image.setImageBitmap(App.bitmapList2[msg.arg1])
                }
                2 -> {
                    // The worker writes isHeChengSuccess before it posts, so the value here is the
                    // result of this run's makeGif2 call.
                    if (isHeChengSuccess) {
                        // Type 2 keeps the file as built, and any other type is compressed first,
                        // with message 4 finishing the job. The saved record holds the name, the
                        // current time and a size text such as "480 x 320px" taken from the first
                        // frame.
                        if(type==2){
                            //记录数据
                            MyUtils.saveData(saveName,System.currentTimeMillis(),""+saveWidth+" x "+saveHeight+"px")
                            MyToastUtils.showToast("已保存至" + savePath + saveName)
                            // RESULT_OK lets the caller tell a finished save apart from the back
                            // button, which finishes with no result.
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                            dismissDialog()
                        }else{
                            startYaSuo()
                        }
                    } else {
                        dismissDialog()
                        MyToastUtils.showToast("保存失败!")
                    }
                }
                // Mirrors message 2 for sharing. With type 2 the chooser opens at once; otherwise
                // message 4 shares, because isfenxiang is true.
                3 -> {
                    if (isHeChengSuccess) {
                        if(type==2){
                            fenxiang(saveName)
                            dismissDialog()
                        }else{
                            startYaSuo()
                        }
                    } else {
                        dismissDialog()
                        MyToastUtils.showToast("保存失败!")
                    }
                }
                4->{
                    //压缩完成
                    if (isYaSuoSuccess) {
                        // The uncompressed file is deleted so that the compressed copy can take
                        // its name; for example "cat_1.gif" becomes "cat.gif".
                        val file = File(savePath + saveName)
                        if (file.exists()) {
                            file.delete()
                        }
                        // rename takes a bare new name, so the file stays in savePath.
                        FileUtils.rename(savePath + newsaveName, saveName)
                        if(isfenxiang){
                            fenxiang(saveName)
                        }else{
                            //记录数据
                            MyUtils.saveData(saveName,System.currentTimeMillis(),""+saveWidth+" x "+saveHeight+"px")
                            MyToastUtils.showToast("已保存至" + savePath + saveName)
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                        }
                        dismissDialog()
                    } else {
                        // On failure the uncompressed GIF written by makeGif2 is left on disk.
                        dismissDialog()
                        MyToastUtils.showToast("处理失败!请更换画质")
                    }
                }
            }
        }
    }

    /**
     * Written by yasuoGif on the compression thread and read by message 4.
     */
    var isYaSuoSuccess = false

    /**
     * Delay per frame in milliseconds, from the "sudu" extra with a default of 2000. It paces the
     * preview and is also passed to makeGif2.
     */
    var sudu = 2000
    /**
     * "video" and "gif" pick the analytics event names, and any other value is counted as an image
     * source.
     */
    var tag = ""
    var isHeChengSuccess = false
    /**
     * The preview loop thread. Interrupting it makes its sleep throw, which ends the loop.
     */
    var mThread: Thread? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_gif)
        // Sizes the spacer view to the status bar height.
        findViewById<View>(R.id.layout_status_height).layoutParams.height = MyUtils.getStatusBarHeight(this)
        sudu = intent.getIntExtra("sudu", 2000)
        tag = intent.getStringExtra("tag")
        activity_save_git_back.setOnClickListener {
            finish()
        }
        activity_save_git_home.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
        // The default name is the current millisecond count plus ".gif".
        activity_save_git_name.setText(System.currentTimeMillis().toString() + ".gif")
        // The preview starts at once, before either button is pressed.
        startGifTime()
        // The wuxian choice sets num to 0 and the one choice sets num to 1. Both clear the custom
        // count field, because a non-empty field overrides num when a button is pressed.
        activity_save_git_cishu.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                if (tag == "video") {
                    MobclickAgent.onEvent(this@SaveGifActivity, "click_video_to_gif_cs")
                } else if (tag == "gif") {
                    MobclickAgent.onEvent(this@SaveGifActivity, "click_edit_gif_cs")
                } else {
                    MobclickAgent.onEvent(this@SaveGifActivity, "click_image_to_gif_cs")
                }

                when (checkedId) {
                    R.id.activity_save_git_wuxian -> {
                        num = 0
                        activity_save_git_cishu_edit.setText("")
                    }
                    R.id.activity_save_git_one -> {
                        num = 1
                        activity_save_git_cishu_edit.setText("")
                    }
                    else -> {
                    }
                }
            }

        })
        // The biaoqing choice sets type 1, so the GIF is compressed later, and the gaoqing choice
        // sets type 2, so it is kept as built.
        activity_save_git_huazhi.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                if (tag == "video") {
                    MobclickAgent.onEvent(this@SaveGifActivity, "click_video_to_gif_hz")
                } else if (tag == "gif") {
                    MobclickAgent.onEvent(this@SaveGifActivity, "click_edit_gif_hz")
                } else {
                    MobclickAgent.onEvent(this@SaveGifActivity, "click_image_to_gif_hz")
                }

                when (checkedId) {
                    R.id.activity_save_git_biaoqing -> {
                        type = 1
                    }
                    R.id.activity_save_git_gaoqing -> {
                        type = 2
                    }
                    else -> {
                    }
                }
            }
        })
        activity_save_git_fenxiang.setOnClickListener {
            if (tag == "video") {
                MobclickAgent.onEvent(this@SaveGifActivity, "click_video_to_gif_share")
            } else if (tag == "gif") {
                MobclickAgent.onEvent(this@SaveGifActivity, "click_edit_gif_share")
            } else {
                MobclickAgent.onEvent(this@SaveGifActivity, "click_image_to_gif_share")
            }
            // The dialog is shown before validation, so an empty name must dismiss it before
            // returning.
            showDialog()
            isfenxiang=true
            savePath = MyUtils.getSaveImagePath()
            // ".gif" is appended when missing, and then checkName avoids overwriting; for example
            // "cat" becomes "cat.gif", or "cat1.gif" if that name is taken.
            if (activity_save_git_name.text.length > 0) {
                val endLegalName = activity_save_git_name.text.toString()
                if (!endLegalName.endsWith(".gif")) {
                    saveName = checkName(savePath, endLegalName + ".gif")
                } else {
                    saveName = checkName(savePath, endLegalName)
                }

            } else {
                MyToastUtils.showToast("请输入文件名")
                dismissDialog()
                return@setOnClickListener
            }
            // A typed count overrides the radio choice; for example "3" gives num 3.
            if (activity_save_git_cishu_edit.text.length > 0) {
                num = activity_save_git_cishu_edit.text.toString().toInt()
            }
            // The size is taken from the first frame, so the list must not be empty here.
            saveWidth = App.bitmapList2[0].width
            saveHeight = App.bitmapList2[0].height
            // The GIF is built off the main thread and message 3 carries on in the handler. Unlike
            // save, this path leaves the preview loop running.
            Thread(Runnable {
                saveGIF()
                val message = Message()
                message.what = 3
                handler.sendMessage(message)

            }).start()
        }
        activity_save_git_save.setOnClickListener {
            if (tag == "video") {
                MobclickAgent.onEvent(this@SaveGifActivity, "click_video_to_gif_save")
            } else if (tag == "gif") {
                MobclickAgent.onEvent(this@SaveGifActivity, "click_edit_gif_save")
            } else {
                MobclickAgent.onEvent(this@SaveGifActivity, "click_image_to_gif_save")
            }
            showDialog()
            isfenxiang=false
            savePath = MyUtils.getSaveImagePath()
            if (activity_save_git_name.text.length > 0) {
                val endLegalName = activity_save_git_name.text.toString()
                if (!endLegalName.endsWith(".gif")) {
                    saveName = checkName(savePath, endLegalName + ".gif")
                } else {
                    saveName = checkName(savePath, endLegalName)
                }

            } else {
                MyToastUtils.showToast("请输入文件名")
                dismissDialog()
                return@setOnClickListener
            }
            if (activity_save_git_cishu_edit.text.length > 0) {
                num = activity_save_git_cishu_edit.text.toString().toInt()
            }
            saveWidth = App.bitmapList2[0].width
            saveHeight = App.bitmapList2[0].height
            // The flag makes the loop return after its next post and makes the handler ignore
            // queued frames, while the interrupt wakes the loop from its sleep.
            isLoopExit = true
            mThread?.interrupt()
            Thread(Runnable {
                saveGIF()
                val message = Message()
                message.what = 2
                handler.sendMessage(message)
            }).start()
        }
    }
    /**
     * Refreshed from MyUtils.getSaveImagePath on each button press and used as a plain string
     * prefix for file names.
     */
    var savePath = ""
    var saveName = ""
    var type = 2//清晰度
    /**
     * The loop count passed to makeGif2; the wuxian choice sets it to 0.
     */
    var num = 0//循环次数
    var saveWidth = 0
    var saveHeight = 0
    /**
     * Runs on a worker thread and stores makeGif2's boolean for the handler to read after the
     * post.
     */
    fun saveGIF() {
        isHeChengSuccess = MyUtils.makeGif2(this,App.bitmapList2, sudu, savePath, saveName, num)
    }

    var nameNumber = 1
    /**
     * If path plus name exists, the extension is stripped, nameNumber and ".gif" are appended, and
     * the result is checked again; for example "cat.gif" becomes "cat1.gif".
     */
    fun checkName(path: String, name: String): String {
        val file = File(path + name)
        if (file.exists()) {
            val start = name.substring(0, name.lastIndexOf("."))
            return checkName(path, start + nameNumber + ".gif")
        } else {
            return name
        }
    }
    /**
     * Sends ACTION_SEND with a URI from MyUtils.getUriForFile for the file under the save folder,
     * with a MIME type looked up from the file name, wrapped in a chooser.
     */
    fun fenxiang(filename:String){
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_STREAM, MyUtils.getUriForFile(this, File(MyUtils.getSaveImagePath() + filename)))
        shareIntent.type = FilesImageManager.getInstance().getType(filename)
        startActivity(Intent.createChooser(shareIntent, "分享" + filename + "到"))
    }

    /**
     * Set by the save button and by onDestroy. Once it is true, the preview thread exits and the
     * handler drops frame messages; nothing in this class resets it.
     */
    var isLoopExit = false

    /**
     * The next frame to show; only the preview thread writes it.
     */
    var imageIndex = 0

    /**
     * 开启gif轮播
     */
    fun startGifTime() {
        // Each pass posts the current frame and then advances the index, wrapping at the list
        // size, so four frames play as 0, 1, 2, 3, 0. On an empty list the modulo throws
        // ArithmeticException, and frame 0 is posted instead.
        mThread= Thread(Runnable {
            while (true) {
                val message = Message()
                message.what = 1
                try {
                    message.arg1= imageIndex % App.bitmapList2.size
                }catch (e:Exception){
                    message.arg1= 0
                }
                handler.sendMessage(message)
                imageIndex++
                if (imageIndex == App.bitmapList2.size) {
                    imageIndex = 0
                }
                // The exit check comes after the post, so one last frame message may be queued;
                // the handler drops it by checking the same flag.
                if (isLoopExit) {
                    return@Runnable
                } else {
                    try {
                        Thread.sleep(sudu.toLong())
                    } catch (e: Exception) {
                        return@Runnable
                    }
                }
            }
        })
        mThread!!.start()
    }

    override fun createPresenter(): BasePresent {
        return BasePresent()
    }

    var imageList: MutableList<Bitmap> = ArrayList()
    var imageList2: MutableList<ImageSelectBean> = ArrayList()

    /**
     * Every shared bitmap is recycled and the list is cleared. The flag stops both the loop and
     * the handler, so a loop that wakes afterwards posts one dropped message and exits.
     */
    override fun onDestroy() {
        super.onDestroy()
        for (bmp in App.bitmapList2) {
            bmp.recycle()
        }
        isLoopExit = true
        App.bitmapList2.clear()
        System.gc()
    }

    var newsaveName = ""
    /**
     * Derives the temporary name, for example "cat.gif" becomes "cat_1.gif", then compresses on a
     * worker thread and posts message 4.
     */
    fun startYaSuo() {
        val startName = saveName.substring(0, saveName.lastIndexOf("."))
        newsaveName = startName + "_1.gif"
        Thread(Runnable {
            yasuoGif()
            val message = Message()
            message.what = 4
            handler.sendMessage(message)
        }).start()
    }

    /**
     * Runs gifsicle, which is shipped as libgifsicle.so in the app's native library folder, with
     * LD_LIBRARY_PATH pointing at that folder. The canExecute result is only logged, and exec is
     * still attempted.
     */
    fun yasuoGif() {
        val nativeLibraryDir = File(applicationInfo.nativeLibraryDir)
        val gifsicleCmd = File(nativeLibraryDir, "libgifsicle.so")
        MyLogUtils.testLog(gifsicleCmd.path)
        if (!gifsicleCmd.canExecute()) {
            MyLogUtils.testLog("el startCustomizeCompress: can't excute")
        }
        val envp = arrayOf("LD_LIBRARY_PATH=" + nativeLibraryDir)
        // -k 256 limits the palette to at most 256 colours and -O3 asks for the strongest
        // optimisation. Each argument is passed on its own, so a name may hold spaces.
        val cmd = arrayOf(
            gifsicleCmd.path, "-i",
            File(savePath + saveName).toString(), "-k", "256", "-O3", "-o",
            File(savePath + newsaveName).toString()
        )
        MyLogUtils.testLog("el startCustomizeCompress: envp=" + envp[0] + "\\n" + "cmd=" + cmd.joinToString(" ") + "\"")
        try {
            // waitFor blocks this worker thread until gifsicle exits. Exit code 0 counts as
            // success, and any exception, such as exec failing, counts as failure.
            val process = Runtime.getRuntime().exec(cmd, envp)
            if (process.waitFor() != 0) {
                MyLogUtils.testLog("el startCustomizeCompress: running error process.waitFor() != 0")
            } else {
                MyLogUtils.testLog("el Success")
            }
            isYaSuoSuccess = process.exitValue() == 0
        } catch (e: Exception) {
            isYaSuoSuccess = false
            e.printStackTrace()
        }

    }

    /**
     * Pairs with MobclickAgent.onPause so the analytics library can track the time this screen is
     * shown.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
