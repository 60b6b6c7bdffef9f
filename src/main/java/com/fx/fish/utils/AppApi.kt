/*
 * Turns each app action against the server into a map of string parameters and hands it to one of
 * three AppApiManager senders (rxGet, rxPost or rxPostWithToken). The resulting Observable is then
 * mapped with an mFunction variant into a BaseResult of the expected type. Every map carries a
 * "type" entry naming the server action, and its other entries are the action's arguments
 * converted to strings. Optional arguments are added only when present: nullable strings are
 * skipped when null (and in most methods when empty), and Int values use -1 as the "not given"
 * marker. The only state kept here is tokenID. Location and identity values are read from App and
 * BaseConstant at call time.
 */
package com.fx.fish.utils

import android.util.Log

import com.example.shop.network.AppApiManager
import com.example.shop.network.BaseResult
import com.example.shop.network.mFunction
import com.example.shop.utils.LogUtil
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.ext.Preference
import com.fx.fish.App
import com.fx.fish.entity.AdInfo
import com.fx.fish.entity.AdvertisingBean
import com.fx.fish.entity.Comment
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceDetail
import com.fx.fish.entity.DeviceGroup
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.entity.HelpListItem
import com.fx.fish.entity.LampTemplateData
import com.fx.fish.entity.LampViewTemplate
import com.fx.fish.entity.Message
import com.fx.fish.entity.MessageCount
import com.fx.fish.entity.OtherePool
import com.fx.fish.entity.QuestionDetail
import com.fx.fish.entity.QuestionGroup
import com.fx.fish.entity.QuestionItem
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.entity.UpdateInfo
import com.fx.fish.entity.User
import com.fx.fish.entity.UserInfo
import com.fx.fish.entity.VersionUpdateBean
import com.google.gson.reflect.TypeToken

import io.reactivex.Observable

/**
 * A Kotlin object, so all callers share one instance and the single tokenID property. The methods
 * themselves keep no state between calls, and each call returns its own Observable.
 */
object AppApi {

    private const val time = 60

    /**
     * Backed by the Preference delegate under the key "token" with an empty-string default, so
     * each read and write goes through that delegate rather than a plain field. In this object it
     * is read only by GetAd, which puts it into the request map, and by addEquipmentTimeConfig,
     * which logs whether it is empty.
     */
    var tokenID by Preference("token", "")

    /**
     * Registers a mobile account through rxPost rather than rxPostWithToken, as do emailRegister,
     * login and ForgetPassword. The password goes into the map as given.
     */
    fun AddUser(mobile:String, password: String) : Observable<BaseResult<Any>>{
        val option = mapOf(
            "type" to "AddUser",
            "Mobile" to mobile,
            "Password" to password
        )
        // mFunction() is called without a type, so the result stays typed as BaseResult<Any>.
        // Callers that need parsed fields use the typed variants further down.
        return AppApiManager.rxPost.invoke(option).map(mFunction())
    }

    /**
     * imageData is a String in the map, so the caller must already have turned the image into text
     * before calling.
     */
    fun uploadImgage(userEquipmentID: String, imageData:String) : Observable<BaseResult<Any>>{
        val option = mapOf(
            "type" to "takePhoto",
            "userEquipmentID" to userEquipmentID,
            "imageData" to imageData
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 获取注册的验证码
     */
    fun registerVerificationCode(mobile: String):  Observable<BaseResult<Any>> {
        // Fixes SendType to 1. For example, registerVerificationCode(m) produces the map
        // type=SendVerificationCode, Mobile=m, SendType="1".
        return SendVerificationCode(mobile, 1)
    }

    /**
     * 获取验证码
     * sendType	验证码类型	1 注册 2 修改密码
     */
    fun SendVerificationCode(mobile: String, sendType: Int) : Observable<BaseResult<Any>> {
        val option = mapOf(
            "type" to "SendVerificationCode",
            "Mobile" to mobile,
            "SendType" to sendType.toString()
        )
        // Sent with rxGet, the same sender ValidateVerificationCode uses. SendType is converted
        // with toString, so 2 becomes "2".
        return AppApiManager.rxGet.invoke(option).map(mFunction())
    }

    /**
     * 判断app是否需要升级更新
     */
    fun versionUpdate(): Observable<BaseResult<DataInfo<VersionUpdateBean>>>{
        val option = mapOf(
            "type" to "AppAutoUpdate"
        )
        // TypeToken.getParameterized builds the generic type DataInfo<VersionUpdateBean> at
        // runtime, because DataInfo::class.java alone would lose the element type. mFunction is
        // therefore given a Type rather than a Class.
        return AppApiManager.rxGet.invoke(option).map(
            mFunction<DataInfo<VersionUpdateBean>>(
            TypeToken.getParameterized(DataInfo::class.java, VersionUpdateBean::class.java).type)
        )
    }

    fun ForgetPassword(mobile: String, password: String): Observable<BaseResult<Any>> {
        // Sends the new password under "Password" next to the mobile number, using rxPost.
        // ModifyPassword below instead uses rxPostWithToken and sends both "oldPassword" and
        // "newPassword".
        val option = mapOf(
            "type" to "ForgetPassword",
            "Mobile" to mobile,
            "Password" to password
        )
        return AppApiManager.rxPost.invoke(option).map(mFunction())
    }


    fun ModifyPassword(oldPassword: String,  newPassword: String): Observable<BaseResult<Any>> {
        val option = mapOf(
            "type" to "ModifyPassword",
            "oldPassword" to oldPassword,
            "newPassword" to newPassword
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    fun ValidateVerificationCode(mobile:String, validateCode: String): Observable<BaseResult<Any>> {
        // Keys here are capitalized ("Mobile", "ValidateCode"). Every map key is passed exactly as
        // written, so each action's spelling and case must be kept when editing.
        val option = mapOf(
            "type" to "ValidateVerificationCode",
            "Mobile" to mobile,
            "ValidateCode" to validateCode
        )
        return AppApiManager.rxGet.invoke(option).map(mFunction())
    }

    /**
     * 注册
     */
    fun emailRegister(email:String, password: String) : Observable<BaseResult<Any>>{
        // Mirrors AddUser but sends type AddEmailUser and an "Email" key. No verification code is
        // part of this request.
        val option = mapOf(
            "type" to "AddEmailUser",
            "Email" to email,
            "Password" to password
        )
        return AppApiManager.rxPost.invoke(option).map(mFunction())
    }

    /**
     * 登录验证
     * UserName String 【Mobile、 Email、 type】（三选一）  用户名、手机或者邮箱
     * Password String   用户密码
     * LoginType  登录方式，值为Mobile，Email，UserName
     * EquipmentID String  设备ID
     * Client String 设备类型
     * PushID String 推送ID
     */
    fun login(userName: String, password: String, pushId: String, loginType:String) : Observable<BaseResult<UserInfo>>{
        // Besides the credentials, the map records where and from what the login happens.
        // EquipmentID comes from BaseConstant.acquireIdentity(), and Client is always "Android".
        val option = mapOf(
            "type" to "Login",
            "UserName" to userName,
            "Password" to password,
            "Longitude" to App.locationManager.longitude.toString(),
            "Latitude" to App.locationManager.latitude.toString(),
            "EquipmentID" to BaseConstant.acquireIdentity(),
            "Client" to "Android",
            "PushID" to pushId,
            "LoginType" to loginType
        )
        // Mapped with UserInfo::class.java directly rather than through DataInfo, so the response
        // is parsed as a single UserInfo object.
        return AppApiManager.rxPost.invoke(option).map(mFunction<UserInfo>(UserInfo::class.java))
    }

    fun getAdvertising() : Observable<BaseResult<AdvertisingBean>>{
        val option = mapOf(
            "type" to "screenad"
        )
        // Uses type "screenad" over rxGet and parses a plain AdvertisingBean. This differs from
        // GetAd, which wraps AdInfo in DataInfo.
        return AppApiManager.rxGet.invoke(option).map(mFunction<AdvertisingBean>(AdvertisingBean::class.java))
    }

    /**
     * 更新用户信息
     */
    fun UpdateUserInfo(mobile: String? = null, nickName: String? = null, realName:String? = null,
                    email: String? = null, password: String? = null, photoContent: String? = null
                    ): Observable<BaseResult<DataInfo<User>>> {
        // A mutable map is needed because entries are added after creation. Only "type" is fixed,
        // so UpdateUserInfo() with no arguments sends just type=UpdateUserInfo.
        val option = mutableMapOf(
            "type" to "UpdateUserInfo"
        )
        // These checks test only for null, so an empty string is still sent. For example, nickName
        // = "" adds "NickName" with an empty value, unlike the isNullOrEmpty checks used by later
        // methods.
        if (mobile !=null) option.put("Mobile",mobile)
        if (nickName !=null) option.put("NickName",nickName)
        if (realName !=null) option.put("RealName",realName)
        if (email !=null) option.put("Email",email)
        if (password !=null) option.put("Password",password)
        if (photoContent !=null) option.put("PhotoContent",photoContent)
        // mFunction.simpleDataInfo is given only the element class User. The declared result is
        // BaseResult<DataInfo<User>>, the same shape the TypeToken calls spell out explicitly.
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction.simpleDataInfo<User>(User::class.java))
    }

    /**
     * 获取首页的广告信息
     */
    fun homeAd(): Observable<BaseResult<DataInfo<AdInfo>>> {
        // homeAd is the only caller of the private GetAd in this object and always passes 1.
        return GetAd(1)
    }

    /**
     * 获取广告信息
     * adtype:1 首页轮播，0-启动图，2 广告图片
     */
    private fun GetAd(adtype: Int): Observable<BaseResult<DataInfo<AdInfo>>> {
        // Unlike every other method here, the token is put into the map itself under "tokenID",
        // and the request goes through rxGet. The value is whatever tokenID holds at call time,
        // which is the empty default if nothing was stored.
        val option = mapOf(
            "tokenID" to tokenID,
            "type" to "GetAd",
            "adtype" to adtype.toString()
        )
        // Same runtime generic-type construction as versionUpdate, here for DataInfo<AdInfo>.
        return AppApiManager.rxGet.invoke(option).map(
            mFunction<DataInfo<AdInfo>>(
            TypeToken.getParameterized(DataInfo::class.java, AdInfo::class.java).type)
        )
    }

    fun unReadMessageCount(): Observable<BaseResult<DataInfo<MessageCount>>>{
        // The map holds only the action name. The count model comes back wrapped in DataInfo via
        // an explicit TypeToken.
        val option = mapOf(
            "type" to "unReadMessageCount"
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(
            mFunction<DataInfo<MessageCount>>(
                TypeToken.getParameterized(DataInfo::class.java, MessageCount::class.java).type)
        )
    }

    /************************ 圈子相关 ************************/
    /**
     * 获取鱼贴
     */
    fun GetFishQuestion(): Observable<BaseResult<DataInfo<QuestionGroup>>>{
        // No paging or filter arguments are sent.
        val option = mapOf(
            "type" to "GetFishQuestion"
        )

        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction<DataInfo<QuestionGroup>>(
            TypeToken.getParameterized(DataInfo::class.java, QuestionGroup::class.java).type)
        )
    }

    /**
     * 获取条件查询鱼贴
     */
    fun GetFishQuestionByCondition(keyword: String): Observable<BaseResult<DataInfo<QuestionItem>>> {
        // keyword is sent as given. An empty keyword is not filtered out here.
        val option = mapOf(
            "type" to "GetFishQuestionByCondition",
            "keyword" to keyword
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction.simpleDataInfo<QuestionItem>(QuestionItem::class.java))
    }

    /**
     * 获取帖子详情
     */
    fun GetFishQuestionInfo(questiontid: String): Observable<BaseResult<DataInfo<QuestionDetail>>> {
        // The key is "questiontid", the same spelling GetCommentList uses, while AddComment and
        // the favourite calls use "questionid" and "QuestionID".
        val option = mapOf(
            "type" to "GetFishQuestionInfo",
            "questiontid" to questiontid
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction.simpleDataInfo<QuestionDetail>(QuestionDetail::class.java))
    }

    /**
     * 添加评论
     */
    fun AddComment(questionid: String, content: String, parentId: String? = null,
                   isSyncPublish:Boolean = false ): Observable<BaseResult<Any>> {
        // isSyncPublish is always sent, as "1" for true and "0" for false. With the default false,
        // the map has "isSyncPublish" = "0".
        val option = mutableMapOf(
            "type" to "AddComment",
            "questionid" to questionid,
            "content" to content,
            "isSyncPublish" to if (isSyncPublish) "1" else "0"
        )
        // ParentID is added only for a non-empty parentId. Passing null or "" sends no ParentID
        // entry, while parentId = "42" adds ParentID = "42".
        if (!parentId.isNullOrEmpty()) option.put("ParentID", parentId)
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 获取评论列表
     * CommentType  话题的评论或最新
     */
     fun GetCommentList(questiontid: String, page: Int, commentType: String? = null):
             Observable<BaseResult<DataInfo<Comment>>>{
         // PageIndex is the page number converted with toString, so page 1 is sent as "1". Nothing
         // here checks that the page is positive.
         val option = mutableMapOf(
             "type" to "GetCommentList",
             "PageIndex" to page.toString(),
             "questiontid" to questiontid
         )
         // commentType is added only when non-empty, so the default null leaves the key out of the
         // map entirely.
         if (!commentType.isNullOrEmpty()) {
             option.put("commentType", commentType)
         }
         return AppApiManager.rxPostWithToken.invoke(option).map(mFunction.simpleDataInfo<Comment>(Comment::class.java))
     }

    /**
     * 点赞
     */
    fun AddCommentLike(commentID: String): Observable<BaseResult<Any>> {
        val option = mapOf(
            "type" to "AddCommentLike",
            "commentID" to commentID
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }
    /**
     * 收藏
     */
    fun AddFavorite(questionid: String): Observable<BaseResult<Any>> {
        // AddFavorite and delFavorite both send the id under capitalized "QuestionID", while the
        // comment calls use lowercase spellings.
        val option = mapOf(
            "type" to "AddFavorite",
            "QuestionID" to questionid
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }
    /**
     * 删除收藏贴
     */
    fun delFavorite(questionid: String): Observable<BaseResult<Any>> {
        val option = mapOf(
            "type" to "DelFavorite",
            "QuestionID" to questionid
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }
    /**
     * 获取收藏帖子
     */
    fun GetFavorite(): Observable<BaseResult<DataInfo<QuestionItem>>>{
        val option = mapOf(
            "type" to "GetFavorite"
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction.simpleDataInfo<QuestionItem>(QuestionItem::class.java))
    }

    /**
     * 鱼池
     */
    fun GetNearByUser(): Observable<BaseResult<DataInfo<OtherePool>>> {
        // Location is read from App.locationManager at call time, as in login. Here the keys are
        // lowercase "longitude" and "latitude", whereas login uses "Longitude" and "Latitude".
        val option = mapOf(
            "type" to "GetNearByUser",
            "longitude" to  App.locationManager.longitude.toString(),
            "latitude" to  App.locationManager.latitude.toString()
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<OtherePool>(OtherePool::class.java))
    }

    /**
     * 获取我的鱼池
     */
    fun GetMyFish(): Observable<BaseResult<Any>> {
        // The result is untyped BaseResult<Any>, so callers get no parsed model from this call.
        val option = mapOf(
            "type" to "GetMyFish"
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 上传图片
     */
    fun AddMyFish(photocontent: String): Observable<BaseResult<Any>> {
        // The photo is passed as a string, as in the other photo uploads here, each with its own
        // key case: "PhotoContent" in UpdateUserInfo, "photoContent" in calBlackWhite,
        // "photocontent" here.
        val option = mapOf(
            "type" to "AddMyFish",
            "photocontent" to photocontent
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 黑白鱼消息列表
     */
    fun getCalculateRecord(pageIndex: Int): Observable<BaseResult<DataInfo<HeiBaiResult>>> {
        // pageIndex is sent as text. getCalculateRecord and getCalculateRecordRank use the same
        // "pageIndex" key and the same HeiBaiResult model.
        val option = mapOf(
            "type" to "GetCalculateRecord",
            "pageIndex" to pageIndex.toString()
        )

        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<HeiBaiResult>(HeiBaiResult::class.java))
    }

    /**
     * 黑白鱼消息详情
     */
    fun GetCalculateRecordInfo(recordID: String): Observable<BaseResult<DataInfo<HeiBaiResult>>> {
        val option = mapOf(
            "type" to "GetCalculateRecordInfo",
            "recordID" to recordID
        )
        // The list, detail, calculate and rank requests all parse into DataInfo<HeiBaiResult>, so
        // a change to that model affects all four.
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<HeiBaiResult>(HeiBaiResult::class.java))
    }

    /**
     * 计算黑白鱼
     */
    fun calBlackWhite(photoContent: String):  Observable<BaseResult<DataInfo<HeiBaiResult>>>{
        // The photo travels under "photoContent". The response comes back in the same
        // DataInfo<HeiBaiResult> shape as the record list.
        val option = mapOf(
            "type" to "CalBlackWhite",
            "photoContent" to photoContent
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<HeiBaiResult>(HeiBaiResult::class.java))
    }

    /**
     * 黑白鱼排行榜
     */
    fun getCalculateRecordRank(pageIndex: Int):  Observable<BaseResult<DataInfo<HeiBaiResult>>> {
        val option = mapOf(
            "type" to "GetCalculateRecordRank",
            "pageIndex" to pageIndex.toString()
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<HeiBaiResult>(HeiBaiResult::class.java))
    }

    /**
     * 黑白鱼合影
     */
    fun AddCalculateRecord(recordid: String): Observable<BaseResult<Any>> {
        // Uses lowercase "recordid", while the detail and delete calls use "recordID".
        val option = mapOf(
            "type" to "AddCalculateRecord",
            "recordid" to recordid
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 删除黑白鱼，可多条"，"隔开
     */
    fun DelCalculateRecord(idList: List<String>): Observable<BaseResult<Any>> {
        // joinToString(",") turns the list into one comma-separated value. listOf("3", "7")
        // becomes "3,7", a single id stays as it is, and an empty list gives an empty string that
        // is still sent.
        val option = mapOf(
            "type" to "DelCalculateRecord",
            "recordID" to idList.joinToString(",")
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 获取设备及品牌列表
     */
    fun GetEquipment(): Observable<BaseResult<DataInfo<DeviceGroup>>>{
        // The action sent is GetEquipmentBrand; getEquipmentData below is the method that sends
        // type GetEquipment.
        val option = mapOf(
            "type" to "GetEquipmentBrand"
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<DeviceGroup>(DeviceGroup::class.java))
    }

    /**
     * 获取品牌下设备列表
     * brandId:品牌ID
     */
    fun getEquipmentData(brandId: String): Observable<BaseResult<DataInfo<DeviceGroup>>> {
        // brandId goes under "brandID". The result uses the same DeviceGroup model as the brand
        // list.
        val option = mapOf(
            "type" to "GetEquipment",
            "brandID" to brandId
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<DeviceGroup>(DeviceGroup::class.java))
    }

    /**
     * 添加设备
     * equipmentid  设备ID
     * mac  mac地址
     * wifi   wifi
     */
    fun addUserEquipment(equipmentid: String, mac: String, wifi: String): Observable<BaseResult<Any>> {
        // All three values are required and sent as given. Nothing here checks the mac format or
        // whether wifi is empty.
        val option = mapOf(
            "type" to "AddUserEquipment",
            "equipmentid" to equipmentid,
            "mac" to mac,
            "wifi" to wifi
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 删除设备
     * userEquipmentID  用户设备ID
     */
    fun DelUserEquipment(userEquipmentID: String): Observable<BaseResult<Any>> {
        val option = mapOf(
            "type" to "DelUserEquipment",
            "userEquipmentID" to userEquipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 获取用户所有设备
     */
    fun GetUserEquipment(): Observable<BaseResult<DataInfo<DeviceInfo>>>{
        // Same DeviceInfo model as getGroupEquipment, PreAddEquipmentToGroup and
        // GetEquimentGroupList, so a change to DeviceInfo affects all four results.
        val option = mapOf(
            "type" to "GetUserEquipment"
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<DeviceInfo>(DeviceInfo::class.java))
    }

    /**
     * 获取设备的详细设置
     * userEquipmentID  用户设备ID
     */
    fun getUserEquipmentConfig(userEquipmentID: String): Observable<BaseResult<DataInfo<DeviceConfig>>>{
        // getUserEquipmentConfig and getCustomLightViewSetting differ only in the action name.
        // Both send "userEquipmentID" and parse DataInfo<DeviceConfig>.
        val option = mapOf(
            "type" to "GetUserEquipmentConfig",
            "userEquipmentID" to userEquipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<DeviceConfig>(DeviceConfig::class.java))
    }

    /**
     * 获取自定义灯效曲线
     */
    fun getCustomLightViewSetting(userEquipmentID: String): Observable<BaseResult<DataInfo<DeviceConfig>>>{
        val option = mapOf(
            "type" to "GetCustomLightViewSetting",
            "userEquipmentID" to userEquipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<DeviceConfig>(DeviceConfig::class.java))
    }
    /**
     * 更新用户设备
     * userEquipmentID  用户设备ID equipmentName wifi mac 非必须
     */
    fun updateUserEquipment(userEquipmentID: String, equipmentName: String? = null, wifi: String? = null,
            mac: String? = null): Observable<BaseResult<Any>>{
        // Only non-empty optional values are added. For example, updateUserEquipment(id,
        // equipmentName = "Tank") sends type, userEquipmentID and equipmentName, with no wifi or
        // mac entries.
        val option = mutableMapOf(
            "type" to "UpdateUserEquipment",
            "userEquipmentID" to userEquipmentID
        )
        if (!equipmentName.isNullOrEmpty()) option.put("equipmentName", equipmentName)
        if (!wifi.isNullOrEmpty()) option.put("wifi", wifi)
        if (!mac.isNullOrEmpty()) option.put("mac", mac)
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 获取用户设备详细信息
     * userEquipmentID  用户设备ID
     */
    fun getUserEquipmentInfo(userEquipmentid: String): Observable<BaseResult<DataInfo<DeviceDetail>>>{
        // Logs the requested id at error level under the tag "yygDevice" on every call, before the
        // map is built.
        Log.e("yygDevice", "获取设备信息的ID:  ${userEquipmentid}")
        // The key is "userEquipmentid" with a lowercase "id", unlike the "userEquipmentID" used by
        // most other device calls.
        val option = mapOf(
            "type" to "GetUserEquipmentInfo",
            "userEquipmentid" to userEquipmentid
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<DeviceDetail>(DeviceDetail::class.java))
    }

    /**
     * 添加设备普通时间模式
     * userEquipmentID	用户设备ID 必传
     * startTime	开始时间   必传
     * endTime    结束时间   必传
     * configName 时间模式    必传  1 开灯 2 定时 3 关灯
     * userequipmentconfigid	用于时间修改 非必传
     * tempnum	模板数值    非必传
     */
    fun addEquipmentTimeConfig(userEquipmentID: String, startTime: String, endTime: String,
            tempnum: String? = null, configName: String, userequipmentconfigid: String? = null, r:Int = -1, g:Int = -1, b:Int = -1, w:Int = -1): Observable<BaseResult<Any>> {
        // The five fixed entries, including configName, are always in the map. The optional ones
        // below are appended to it.
        val option = mutableMapOf(
            "type" to "AddEquipmentTimeConfig",
            "userEquipmentID" to userEquipmentID,
            "startTime" to startTime,
            "endTime" to endTime,
            "configName" to configName
        )
        // userequipmentconfigid is checked only for null, so an empty string is still sent.
        // tempnum is skipped when null or empty.
        if (userequipmentconfigid != null) option.put("userequipmentconfigid",userequipmentconfigid)
        if (!tempnum.isNullOrEmpty()) option.put("tempnum", tempnum)
        // -1 marks a colour channel as not given. r = 0 is sent as "0" and r = -1 leaves the key
        // out, so a caller setting a channel must pass a value other than -1.
        if (r!= -1) option.put("r", r.toString())
        if (g!= -1) option.put("g", g.toString())
        if (b!= -1) option.put("b", b.toString())
        if (w!= -1) option.put("w", w.toString())
        // Logs only whether tokenID is empty, never its value. javaClass.simpleName on this object
        // gives the tag "AppApi".
        LogUtil.d(javaClass.simpleName, "tokenID " + if (tokenID.isEmpty()) "empty" else "set")
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 添加或编辑用户自定义时间模式
     * usereqipmentID	用户设备ID 必传
     * startTime	开始时间    必传
     * endTime    结束时间   必传
     * w,r,g,b    为RGBW色值 必传
     * customConfigID	ID，添加为空，编辑时必传
     */
    fun addOrUpdateCustomTimeConfig(userEquipmentID: String, startTime: String, endTime: String, customConfigID:String = "",
                                    w: String,  r: String, g: String, b: String): Observable<BaseResult<Any>> {
        // Unlike addEquipmentTimeConfig, every entry is always sent, and the colour values arrive
        // already as strings. customConfigID defaults to an empty string, so a caller editing an
        // existing config must pass its id.
        val option = mutableMapOf(
            "type" to "AddCustomTimeConfig",
            "userEquipmentID" to userEquipmentID,
            "startTime" to startTime,
            "endTime" to endTime,
            "w" to w,
            "r" to r,
            "g" to g,
            "b" to b,
            "customConfigID" to customConfigID
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }
    /**
     * 删除用户时间模式
     * configID = modelConfigID
     */
    fun delEquipmentTimeConfig(configID: String): Observable<BaseResult<Any>> {
        // delEquipmentTimeConfig sends its id as "configID", while delCustomTimeConfig sends a
        // parameter of the same name under "customConfigID".
        val option = mapOf(
            "type" to "DelEquipmentTimeConfig",
            "configID" to configID
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 删除用户自定义时间模式
     * customConfigID = AddCustomTimeConfig时生成的configID
     */
    fun delCustomTimeConfig(configID: String): Observable<BaseResult<Any>> {
        val option = mapOf(
            "type" to "DelCustomTimeConfig",
            "customConfigID" to configID
        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }
    /**
     * 设备操作
     * userEquipmentID  用户设备ID   必传
     * isOpenWarm	是否加热        非必传
     * isOpenTimeSet	是否设定时间   非必传
     * outputPower	输出功率（%）   非必传
     * feedIntervalTime	下料定时时间    非必传
     * outputMinTemp	最低温度      非必传
     * outputMaxTemp	最高温度      非必传
     * lightViewID    灯效模式      非必传
     * timeConfigModelID	时间模式ID(时间模式id 和自定义时间模式id)	非必传
     */
    fun updateEquipmentConfig(userEquipmentID: String, isOpenWarm: String? = null, isOpenTimeSet: String? = null,
                              outputPower: String? = null, feedIntervalTime: String? = null, outputMinTemp: String? = null,
                              outputMaxTemp: String? = null, tempset:Int = -1, equitpmenttypeid:Int, r:Int=-1, g:Int=-1, b:Int=-1, w:Int=-1, isdefault:Int=-1,
                              lightViewID: String?=null, timeConfigModelID: String? = null): Observable<BaseResult<Any>>{
        // equitpmenttypeid is required and always sent, converted from Int, and every other
        // setting is optional. For example, updateEquipmentConfig(id, equitpmenttypeid = 2,
        // outputPower = "80") sends just type, userEquipmentID, equitpmenttypeid = "2" and
        // outputPower = "80".
        val option = mutableMapOf(
            "type" to "UpdateEquipmentConfig",
            "userEquipmentID" to userEquipmentID,
            "equitpmenttypeid" to equitpmenttypeid.toString()
        )
        // String options are skipped when null or empty, so an empty string cannot be sent through
        // this method.
        if (!isOpenWarm.isNullOrEmpty()) option.put("isOpenWarm", isOpenWarm)
        if (!isOpenTimeSet.isNullOrEmpty()) option.put("isOpenTimeSet", isOpenTimeSet)
        if (!outputPower.isNullOrEmpty()) option.put("outputPower", outputPower)
        if (!feedIntervalTime.isNullOrEmpty()) option.put("feedIntervalTime", feedIntervalTime)
        if (!outputMinTemp.isNullOrEmpty()) option.put("outputMinTemp", outputMinTemp)
        if (!outputMaxTemp.isNullOrEmpty()) option.put("outputMaxTemp", outputMaxTemp)
        if (!lightViewID.isNullOrEmpty()) option.put("lightViewID", lightViewID)
        if (!timeConfigModelID.isNullOrEmpty()) option.put("timeConfigModelID", timeConfigModelID)
        // tempset, the colour channels and isdefault are sent only when not -1. Thus isdefault = 0
        // is sent as "0", which differs from leaving it out.
        if (tempset != -1) option.put("tempset", tempset.toString())
        if (r!= -1) option.put("r", r.toString())
        if (g!= -1) option.put("g", g.toString())
        if (b!= -1) option.put("b", b.toString())
        if (w!= -1) option.put("w", w.toString())
        if (isdefault!= -1) option.put("isdefault", isdefault.toString())
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    fun updateCustomLightViewSetting(userEquipmentID: String, w: String, r: String, g: String, b: String): Observable<BaseResult<Any>> {
        // All four colour values are required strings and always sent, with none of the -1
        // handling used in updateEquipmentConfig.
        val option = mutableMapOf(
            "type" to "UpdateCustomLightViewSetting",
            "userEquipmentID" to userEquipmentID,
            "w" to w,
            "r" to r,
            "g" to g,
            "b" to b

        )
        return AppApiManager.rxPostWithToken.invoke(option).map(mFunction())
    }

    /**
     * 获取消息列表
     * pageIndex	页码
     * msgType 消息类型	全部不传
     * sourceID 扩展字段，关联消息来源列表（如/设备ID等）
     */
    fun GetMessage(pageIndex: Int, msgType: Int = -1, sourceID: String? = null): Observable<BaseResult<DataInfo<Message>>>{
        // msgType is always included, so the default -1 is sent as "-1"; here -1 does not drop the
        // key as it does elsewhere in this object.
        val option = mutableMapOf(
            "type" to "GetMessage",
            "pageIndex" to pageIndex.toString(),
            "msgType" to msgType.toString()
        )
        // sourceID is added only when non-empty. For example, GetMessage(1, sourceID = "d1") sends
        // pageIndex "1", msgType "-1" and sourceID "d1".
        if (!sourceID.isNullOrEmpty()) option.put("sourceID", sourceID)

        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<Message>(Message::class.java))
    }

    /**
     * 获取帮助列表
     */
    fun GetHelpQuestion(): Observable<BaseResult<DataInfo<HelpListItem>>> {
        val option = mapOf(
            "type" to "GetHelpQuestion"
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<HelpListItem>(HelpListItem::class.java))
    }

    /**
     * 获取常见问题、用户协议、推广信息
     */
    fun getConfigInfo(type: Int): Observable<BaseResult<DataInfo<Map<*,*>>>>{
        // The Int parameter goes under "configType", so it does not clash with the "type" entry
        // that names the action. The call uses rxGet.
        val option = mapOf(
            "type" to "GetConfigInfo",
            "configType" to type.toString()
        )
        // Parsed with Map::class.java, so the payload inside DataInfo is an untyped Map that
        // callers read by key.
        return AppApiManager.rxGet.invoke(option)
            .map(mFunction.simpleDataInfo<Map<*,*>>(Map::class.java))
    }

    /**
     * 当前设备默认灯效曲线配置
     * userEquipmentID	用户设备ID 必传
     */
    fun getUserEquipmentTimeConfig(userEquipmentID: String): Observable<BaseResult<DataInfo<TimeSetConfig>>>{
        // getUserEquipmentTimeConfig and getCustomTimeConfig send the same map apart from the
        // action name, and both parse TimeSetConfig.
        val option = mapOf(
            "type" to "GetUserEquipmentTimeConfig",
            "userEquipmentID" to userEquipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<TimeSetConfig>(TimeSetConfig::class.java))
    }
    //GetCustomTimeConfig
    fun getCustomTimeConfig(userEquipmentID: String):
            Observable<BaseResult<DataInfo<TimeSetConfig>>>{
        val option = mapOf(
            "type" to "GetCustomTimeConfig",
            "userEquipmentID" to userEquipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<TimeSetConfig>(TimeSetConfig::class.java))
    }

    /**
     * 更新app
     */
    fun appAutoUpdate(): Observable<BaseResult<DataInfo<UpdateInfo>>>{
        // Sends the same action name, AppAutoUpdate, as versionUpdate, but through rxPostWithToken
        // and parsed as UpdateInfo rather than VersionUpdateBean. The two methods therefore give
        // different models for one action.
        val option = mapOf(
            "type" to "AppAutoUpdate"
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<UpdateInfo>(UpdateInfo::class.java))
    }

    /**
     * 获取灯效模板
     */
    fun getTimeConfigModel(): Observable<BaseResult<DataInfo<LampTemplateData>>> {
        val option = mapOf(
            "type" to "GetTimeConfigModel"
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<LampTemplateData>(LampTemplateData::class.java))
    }

    /**
     * Sends the device id as "userequipmentid", while addCustomTimeConfigByNatural sends it as
     * "userEquipmentID". Both take the same two arguments and return an untyped Map payload.
     */
    fun addTimeConfigModel(userequipmentid: String, modelID: String): Observable<BaseResult<DataInfo<Map<*, *>>>> {
        val option = mapOf(
            "type" to "AddTimeConfigModel",
            "modelID" to modelID,
            "userequipmentid" to userequipmentid
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<Map<*, *>>(Map::class.java))
    }

    fun addCustomTimeConfigByNatural(userequipmentid: String, modelID: String): Observable<BaseResult<DataInfo<Map<*, *>>>>{
        val option = mapOf(
            "type" to "AddCustomTimeConfigByNatural",
            "modelID" to modelID,
            "userEquipmentID" to userequipmentid
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<Map<*, *>>(Map::class.java))
    }

    /**
     * 获取设备信息
     */
    fun getEquipmentInfo(equipmentID: String): Observable<BaseResult<DataInfo<Map<*, *>>>>{
        // The id goes under "equipmentID", not the "userEquipmentID" key used by the per-user
        // device calls.
        val option = mapOf(
            "type" to "GetEquipmentInfo",
            "equipmentID" to equipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<Map<*, *>>(Map::class.java))
    }

    /**
     * 创建设备组
     */
    fun addEquipmentGroup(groupName:String): Observable<BaseResult<DataInfo<Map<*, *>>>>{
        // Group calls use lowercase "groupid" and "groupname" keys. The create, delete, rename,
        // add and remove calls parse an untyped Map payload.
        val option = mapOf(
            "type" to "AddEquipmentGroup",
            "groupname" to groupName
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<Map<*, *>>(Map::class.java))
    }

    fun delEquipmentGroup(groupId: String): Observable<BaseResult<DataInfo<Map<*, *>>>> {
        val option = mapOf(
            "type" to "DelEquipmentGroup",
            "groupid" to groupId
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<Map<*, *>>(Map::class.java))
    }

    /**
     * The new name goes in "groupname", the same key addEquipmentGroup uses for the first name.
     */
    fun modifyEquipmentGroup(groupId: String, newName: String):
            Observable<BaseResult<DataInfo<Map<*, *>>>> {
        val option = mapOf(
            "type" to "UpdateEquipmentGroup",
            "groupid" to groupId,
            "groupname" to newName
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<Map<*, *>>(Map::class.java))
    }

    /**
     * AddEquipmentToGroup and RemoveEquipmentFromGroup each take one equipmentid per call, with no
     * list joining as in DelCalculateRecord.
     */
    fun AddEquipmentToGroup(groupId: String, equipmentid: String):
            Observable<BaseResult<DataInfo<Map<*, *>>>> {
        val option = mapOf(
            "type" to "AddEquipmentToGroup",
            "groupid" to groupId,
            "equipmentid" to equipmentid
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<Map<*, *>>(Map::class.java))
    }

    fun RemoveEquipmentFromGroup(groupId: String, equipmentid: String):
            Observable<BaseResult<DataInfo<Map<*,*>>>> {
        val option = mapOf(
            "type" to "RemoveEquipmentFromGroup",
            "groupid" to groupId,
            "equipmentid" to equipmentid
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<Map<*,*>>(Map::class.java))
    }

    /**
     * 获取组内设备列表
     */
    fun getGroupEquipment(groupId: String): Observable<BaseResult<DataInfo<DeviceInfo>>> {
        // The action name is GetGroupEquipmentList. The group id is the only argument besides the
        // type.
        val option = mapOf(
            "type" to "GetGroupEquipmentList",
            "groupid" to groupId
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<DeviceInfo>(DeviceInfo::class.java))
    }

    /**
     * The action sent is GetPreAddEquipmentToGroup. Only the group id is sent, and the result is
     * parsed as DataInfo<DeviceInfo>, like getGroupEquipment.
     */
    fun PreAddEquipmentToGroup(groupId: String): Observable<BaseResult<DataInfo<DeviceInfo>>>{
        val option = mapOf(
            "type" to "GetPreAddEquipmentToGroup",
            "groupid" to groupId
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<DeviceInfo>(DeviceInfo::class.java))
    }

    /**
     * 获取设备组列表
     */
    fun GetEquimentGroupList(): Observable<BaseResult<DataInfo<DeviceInfo>>> {
        // Group list results also use DeviceInfo as their model, so group and device entries share
        // one class.
        val option = mapOf(
            "type" to "GetEquimentGroupList"
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<DeviceInfo>(DeviceInfo::class.java))
    }

    /**
     * 获取设备灯效曲线
     */
    fun getLampViewTemplate(userEquipmentID: String):
            Observable<BaseResult<DataInfo<LampViewTemplate>>>{
        // The action name is GetLightViewSetting, and the result is parsed as LampViewTemplate,
        // whereas getCustomLightViewSetting parses DeviceConfig.
        val option = mapOf(
            "type" to "GetLightViewSetting",
            "userEquipmentID" to userEquipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(option)
            .map(mFunction.simpleDataInfo<LampViewTemplate>(LampViewTemplate::class.java))
    }
}
