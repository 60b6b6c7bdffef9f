package com.fx.fish.utils;

import static org.junit.Assert.*;

import com.example.shop.network.AppApiManager;
import com.example.shop.network.BaseResult;
import com.fx.fish.App;
import com.fx.fish.entity.*;
import com.fx.fish.standin.StandInServer;
import io.reactivex.Observable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's AppApi calls, AES both ways through AppApiManager, against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AppApiServerTest {
    static StandInServer server;
    static int phone = 0;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.shared(); // the one StandInHost pointed the app at
    }

    static <T> BaseResult<T> ok(Observable<BaseResult<T>> call) {
        BaseResult<T> r = call.blockingFirst();
        assertTrue(r.getMessage(), r.success());
        return r;
    }

    static <T> String refused(Observable<BaseResult<T>> call) {
        BaseResult<T> r = call.blockingFirst();
        assertFalse(r.success());
        return r.getMessage();
    }

    static <T> List<T> list(Observable<BaseResult<DataInfo<T>>> call) {
        return ok(call).getData().getDataInfo();
    }

    /** Registers a phone user through the code check, logs in and keeps the token as the app does. */
    static User signUp(String password) {
        String mobile = "1390000" + String.format("%04d", ++phone) + System.nanoTime() % 7;
        ok(AppApi.INSTANCE.registerVerificationCode(mobile));
        ok(AppApi.INSTANCE.ValidateVerificationCode(mobile, server.code(mobile)));
        ok(AppApi.INSTANCE.AddUser(mobile, password));
        User u = ok(AppApi.INSTANCE.login(mobile, password, "", "Mobile")).getData().getInfoList().get(0);
        AppApiManager.INSTANCE.setTokenID(u.getTokenID());
        return u;
    }

    static String addDevice(String model, String mac) {
        ok(AppApi.INSTANCE.addUserEquipment(model, mac, "home-wifi"));
        DeviceInfo d = null;
        for (DeviceInfo x : list(AppApi.INSTANCE.GetUserEquipment())) if (model.equals(x.getEquipmentId())) d = x;
        return d.getUserEquipmentId();
    }

    static Observable<BaseResult<Object>> config(String ue, int type, String warm, String lightView, int r) {
        return AppApi.INSTANCE.updateEquipmentConfig(ue, warm, null, null, null, null, null, -1, type, r, -1, -1, -1, -1, lightView, null);
    }

    @Test
    public void accountsRegisterLogInChangeAndRefuseWrongPasswordsAndTokens() throws Exception {
        String mobile = "13700000001";
        assertEquals("验证码错误", refused(AppApi.INSTANCE.ValidateVerificationCode(mobile, "x")));
        assertEquals("请先验证手机号", refused(AppApi.INSTANCE.AddUser(mobile, "pw1")));
        ok(AppApi.INSTANCE.registerVerificationCode(mobile));
        ok(AppApi.INSTANCE.ValidateVerificationCode(mobile, server.code(mobile)));
        ok(AppApi.INSTANCE.AddUser(mobile, "pw1"));
        assertEquals("该手机号已注册", refused(AppApi.INSTANCE.registerVerificationCode(mobile)));
        assertEquals("密码错误", refused(AppApi.INSTANCE.login(mobile, "wrong", "", "Mobile")));
        User u = ok(AppApi.INSTANCE.login(mobile, "pw1", "", "Mobile")).getData().getInfoList().get(0);
        assertEquals(mobile, u.getMobile());
        AppApiManager.INSTANCE.setTokenID(u.getTokenID());

        User changed = list(AppApi.INSTANCE.UpdateUserInfo(null, "Nemo", null, null, null, null)).get(0);
        assertEquals("Nemo", changed.getNickName());
        assertEquals(mobile, changed.getMobile());
        assertEquals(u.getUserId(), changed.getUserId());
        assertEquals("原密码错误", refused(AppApi.INSTANCE.ModifyPassword("bad", "pw2")));
        ok(AppApi.INSTANCE.ModifyPassword("pw1", "pw2"));
        refused(AppApi.INSTANCE.login(mobile, "pw1", "", "Mobile"));

        // forgotten password: a code sent for type 2, checked, then the new password logs in
        ok(AppApi.INSTANCE.SendVerificationCode(mobile, 2));
        ok(AppApi.INSTANCE.ValidateVerificationCode(mobile, server.code(mobile)));
        ok(AppApi.INSTANCE.ForgetPassword(mobile, "pw3"));
        u = ok(AppApi.INSTANCE.login(mobile, "pw3", "", "Mobile")).getData().getInfoList().get(0);
        assertEquals("Nemo", u.getNickName());

        ok(AppApi.INSTANCE.emailRegister("fish@example.org", "secret"));
        assertEquals("Email", ok(AppApi.INSTANCE.login("fish@example.org", "secret", "", "Email")).getData().getInfoList().get(0).getLoginType());

        AppApiManager.INSTANCE.setTokenID("unknown");
        assertEquals("登录已失效，请重新登录", refused(AppApi.INSTANCE.GetUserEquipment()));

        // the start-up restore (ResetTokenHttp) trades the stored RESTORETOKEN for a new token; the old one lapses
        App.Companion.getLoginManager().saveUserInfo(u);
        String[] got = new String[2];
        CountDownLatch done = new CountDownLatch(1);
        ResetTokenListener listener = new ResetTokenListener() {
            public void onResponse(String userInfo) { got[0] = userInfo; done.countDown(); }
            public void OnError(String code, String msg) { got[1] = code + " " + msg; done.countDown(); }
        };
        new ResetTokenHttp().resetToken(listener);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        User restored = new com.google.gson.Gson().fromJson(got[0], User.class);
        assertNotEquals(u.getTokenID(), restored.getTokenID());
        AppApiManager.INSTANCE.setTokenID(u.getTokenID());
        refused(AppApi.INSTANCE.GetUserEquipment());
        AppApiManager.INSTANCE.setTokenID(restored.getTokenID());
        ok(AppApi.INSTANCE.GetUserEquipment());
        CountDownLatch again = new CountDownLatch(1);
        new ResetTokenHttp().resetToken(new ResetTokenListener() { // the used restore token is spent
            public void onResponse(String userInfo) { again.countDown(); }
            public void OnError(String code, String msg) { got[1] = code; again.countDown(); }
        });
        assertTrue(again.await(10, TimeUnit.SECONDS));
        assertEquals("A00005", got[1]);
    }

    @Test
    public void devicesAreAddedRenamedConfiguredAlarmedAndDeleted() {
        signUp("pw");
        List<DeviceGroup> kinds = list(AppApi.INSTANCE.getEquipmentData(list(AppApi.INSTANCE.GetEquipment()).get(0).getId()));
        DeviceInfo heaterModel = kinds.get(0).getChildList().get(0);
        assertEquals("1", heaterModel.getEquipmentTypeId());
        assertNotNull(list(AppApi.INSTANCE.getEquipmentInfo(heaterModel.getId())).get(0).get("HELPIMAGEURL"));
        String ue = addDevice(heaterModel.getId(), "aa:bb:cc:00:00:01");

        ok(AppApi.INSTANCE.updateUserEquipment(ue, "Tank heater", null, null));
        assertEquals("Tank heater", list(AppApi.INSTANCE.GetUserEquipment()).get(0).getName());
        DeviceDetail detail = list(AppApi.INSTANCE.getUserEquipmentInfo(ue)).get(0);
        assertEquals("Tank heater", detail.getName());
        assertEquals("aa:bb:cc:00:00:01", detail.getMacAddress());

        // -1 and absent values leave the config as it is; switching the heater off lets the water cool: an alarm
        DeviceConfig before = list(AppApi.INSTANCE.getUserEquipmentConfig(ue)).get(0);
        assertEquals(ue, before.getId());
        assertEquals(0, before.getMsgCount());
        ok(config(ue, 1, "0", null, -1));
        DeviceConfig after = list(AppApi.INSTANCE.getUserEquipmentConfig(ue)).get(0);
        assertEquals(0, after.isOpenWarm());
        assertEquals(before.getTempSet(), after.getTempSet());
        assertEquals(before.getR(), after.getR());
        assertEquals(1, after.getMsgCount());
        assertEquals("设备类型不符", refused(config(ue, 3, "1", null, -1)));
        List<Message> msgs = list(AppApi.INSTANCE.GetMessage(1, -1, ue));
        assertTrue(msgs.get(0).getTitle().startsWith("水温异常"));
        assertEquals(0, (int) msgs.get(0).getREADSTATUS());

        // time slots: added, edited, deleted
        ok(AppApi.INSTANCE.addEquipmentTimeConfig(ue, "08:00", "10:00", "27", "1", null, -1, -1, -1, -1));
        TimeSetConfig slot = list(AppApi.INSTANCE.getUserEquipmentTimeConfig(ue)).get(0);
        ok(AppApi.INSTANCE.addEquipmentTimeConfig(ue, "09:00", "11:00", "28", "1", slot.getId(), -1, -1, -1, -1));
        List<TimeSetConfig> slots = list(AppApi.INSTANCE.getUserEquipmentTimeConfig(ue));
        assertEquals(1, slots.size());
        assertEquals("28", slots.get(0).getTempNum());
        assertEquals("09:00", slots.get(0).getStartTime());
        ok(AppApi.INSTANCE.delEquipmentTimeConfig(slot.getId()));
        assertTrue(list(AppApi.INSTANCE.getUserEquipmentTimeConfig(ue)).isEmpty());

        ok(AppApi.INSTANCE.DelUserEquipment(ue));
        assertTrue(list(AppApi.INSTANCE.GetUserEquipment()).isEmpty());
        assertEquals("设备不存在", refused(AppApi.INSTANCE.getUserEquipmentConfig(ue)));
    }

    @Test
    public void lampLightsAndEcoSlotsFollowWhatWasSent() {
        signUp("pw");
        String lamp = addDevice("m3", "aa:bb:cc:00:00:03");
        LampViewTemplate view = list(AppApi.INSTANCE.getLampViewTemplate(lamp)).get(2);
        ok(config(lamp, 3, null, view.getID(), Integer.parseInt(view.getR())));
        DeviceConfig c = list(AppApi.INSTANCE.getUserEquipmentConfig(lamp)).get(0);
        assertEquals(view.getTITLE(), c.getLightViewName());
        assertEquals(Integer.parseInt(view.getR()), c.getR());

        ok(AppApi.INSTANCE.updateCustomLightViewSetting(lamp, "10", "20", "30", "40"));
        DeviceConfig custom = list(AppApi.INSTANCE.getCustomLightViewSetting(lamp)).get(0);
        assertEquals(Arrays.asList(20, 30, 40, 10), Arrays.asList(custom.getR(), custom.getG(), custom.getB(), custom.getW()));

        LampTemplateData natural = list(AppApi.INSTANCE.getTimeConfigModel()).get(0);
        ok(AppApi.INSTANCE.addCustomTimeConfigByNatural(lamp, natural.getId()));
        List<TimeSetConfig> slots = list(AppApi.INSTANCE.getCustomTimeConfig(lamp));
        assertEquals(3, slots.size());
        ok(AppApi.INSTANCE.addOrUpdateCustomTimeConfig(lamp, "21:00", "23:00", "", "1", "2", "3", "4"));
        ok(AppApi.INSTANCE.delCustomTimeConfig(slots.get(0).getId()));
        slots = list(AppApi.INSTANCE.getCustomTimeConfig(lamp));
        assertEquals(3, slots.size());
        assertEquals(2, slots.get(2).getR());
        ok(AppApi.INSTANCE.addTimeConfigModel(lamp, "-1"));
        assertEquals("自定义", list(AppApi.INSTANCE.getUserEquipmentConfig(lamp)).get(0).getTimeConfigModelName());
        ok(AppApi.INSTANCE.addTimeConfigModel(lamp, natural.getId()));
        assertEquals(natural.getModeName(), list(AppApi.INSTANCE.getUserEquipmentConfig(lamp)).get(0).getTimeConfigModelName());
    }

    @Test
    public void groupsHoldTheDevicesAddedToThem() {
        signUp("pw");
        String a = addDevice("m1", "aa:00:00:00:00:0a"), b = addDevice("m2", "aa:00:00:00:00:0b");
        ok(AppApi.INSTANCE.addEquipmentGroup("Living room"));
        DeviceInfo g = list(AppApi.INSTANCE.GetEquimentGroupList()).get(0);
        assertEquals("0", g.getEquipmentTypeId());
        String gid = g.getUserEquipmentId();
        assertEquals(2, list(AppApi.INSTANCE.PreAddEquipmentToGroup(gid)).size());
        ok(AppApi.INSTANCE.AddEquipmentToGroup(gid, a + "," + b));
        assertEquals(2, list(AppApi.INSTANCE.getGroupEquipment(gid)).size());
        assertTrue(list(AppApi.INSTANCE.PreAddEquipmentToGroup(gid)).isEmpty());
        ok(AppApi.INSTANCE.RemoveEquipmentFromGroup(gid, a));
        assertEquals(b, list(AppApi.INSTANCE.getGroupEquipment(gid)).get(0).getUserEquipmentId());
        ok(AppApi.INSTANCE.modifyEquipmentGroup(gid, "Study"));
        assertEquals("Study", list(AppApi.INSTANCE.GetEquimentGroupList()).get(0).getName());
        ok(AppApi.INSTANCE.delEquipmentGroup(gid));
        assertTrue(list(AppApi.INSTANCE.GetEquimentGroupList()).isEmpty());
    }

    @Test
    public void questionsCommentsLikesAndFavourites() {
        signUp("pw");
        QuestionItem q = list(AppApi.INSTANCE.GetFishQuestion()).get(0).getQuestions().get(0);
        assertEquals(q.getId(), list(AppApi.INSTANCE.GetFishQuestionByCondition(q.getTitle().substring(0, 2))).get(0).getId());
        ok(AppApi.INSTANCE.AddComment(q.getId(), "first", null, false));
        Comment c = list(AppApi.INSTANCE.GetCommentList(q.getId(), 1, null)).get(0);
        ok(AppApi.INSTANCE.AddComment(q.getId(), "a reply", c.getId(), false));
        ok(AppApi.INSTANCE.AddCommentLike(c.getId()));
        assertEquals("您已经赞过了", refused(AppApi.INSTANCE.AddCommentLike(c.getId())));
        c = list(AppApi.INSTANCE.GetCommentList(q.getId(), 1, null)).get(0);
        assertEquals("1", c.getLikeCount());
        assertEquals("1", c.getReplyCount());
        assertEquals("a reply", list(AppApi.INSTANCE.GetCommentList(c.getId(), 1, "commentReply")).get(0).getContent());
        assertEquals("2", list(AppApi.INSTANCE.GetFishQuestionInfo(q.getId())).get(0).getCommentCount());

        ok(AppApi.INSTANCE.AddFavorite(q.getId()));
        assertEquals(1, list(AppApi.INSTANCE.GetFishQuestionInfo(q.getId())).get(0).getFavoriteStatus());
        assertEquals(q.getId(), list(AppApi.INSTANCE.GetFavorite()).get(0).getQuestionId());
        ok(AppApi.INSTANCE.delFavorite(q.getId()));
        assertTrue(list(AppApi.INSTANCE.GetFavorite()).isEmpty());
        assertEquals(0, list(AppApi.INSTANCE.GetFishQuestionInfo(q.getId())).get(0).getFavoriteStatus());
    }

    @Test
    public void blackWhiteRatesComeFromThePhotoAndSavedRecordsRank() throws Exception {
        signUp("pw");
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB); // 12 of 16 pixels white
        for (int i = 0; i < 12; i++) img.setRGB(i % 4, i / 4, 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        HeiBaiResult r = list(AppApi.INSTANCE.calBlackWhite(Base64.getMimeEncoder().encodeToString(png.toByteArray()))).get(0);
        assertEquals("75.00%", r.getWhiteRate());
        assertEquals("4", r.getBlackCount());
        assertTrue(list(AppApi.INSTANCE.getCalculateRecord(1)).isEmpty());
        ok(AppApi.INSTANCE.AddCalculateRecord(r.getId()));
        assertEquals(r.getId(), list(AppApi.INSTANCE.getCalculateRecord(1)).get(0).getId());
        assertFalse(list(AppApi.INSTANCE.GetCalculateRecordInfo(r.getId())).get(0).getRankNum().isEmpty());
        assertTrue(ok(AppApi.INSTANCE.getCalculateRecordRank(1)).getData().getPageInfo() != null);
        ok(AppApi.INSTANCE.DelCalculateRecord(Collections.singletonList(r.getId())));
        assertTrue(list(AppApi.INSTANCE.getCalculateRecord(1)).isEmpty());
    }

    @Test
    public void catalogueTextsAdsAndVersionComeFromTheServer() {
        assertEquals("4008001234", list(AppApi.INSTANCE.getConfigInfo(1)).get(0).get("ConfigValue"));
        assertTrue(ok(AppApi.INSTANCE.getAdvertising()).getImageurl().startsWith(server.baseUrl()));
        assertEquals("1.0", list(AppApi.INSTANCE.versionUpdate()).get(0).getVersion());
        signUp("pw");
        assertFalse(list(AppApi.INSTANCE.GetHelpQuestion()).isEmpty());
    }
}
