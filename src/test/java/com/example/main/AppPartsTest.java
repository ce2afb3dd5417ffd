/*
 * Exercises small app parts directly, without the CleanApp rule: PermissionUtils against
 * Robolectric's permission shadows, both VideoLayout classes through a manual measure and layout
 * pass, SubPage's equality, hash and text, and DemoApp's list of live activities together with
 * terminalApp. Screen gives real BaseActivity lifecycles whose tracking can be seen through
 * reflection.
 */
package com.example.main;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.RelativeLayout;

import com.app.demo.PermissionUtils;
import com.qualerex.cloudroomvideosdk.model.SubPage;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** PermissionUtils, both VideoLayouts, SubPage, DemoApp's activity list and terminalApp. */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
  /**
   * An empty BaseActivity subclass; the test below shows that creating and destroying one adds it
   * to and removes it from DemoApp's list.
   */
  public static class Screen extends BaseActivity {}

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void permissionsCheckedAndOnlyDeniedOnesRequested() {
    String[] both = {CAMERA, RECORD_AUDIO};
    shadowOf(app).grantPermissions(CAMERA);
    // checkSelfPermission is true when a permission still needs asking: here RECORD_AUDIO is
    // missing, while CAMERA alone gives false.
    assertTrue(PermissionUtils.checkSelfPermission(app, both));
    assertFalse(PermissionUtils.checkSelfPermission(app, new String[] {CAMERA}));

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ShadowActivity shadow = shadowOf(activity);
    PermissionUtils.checkPermissions(activity, 7, both);
    assertEquals(7, shadow.getLastRequestedPermission().requestCode);
    // Only the denied permission is requested, with the caller's request code.
    assertArrayEquals(new String[] {RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);

    shadowOf(app).grantPermissions(RECORD_AUDIO);
    ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();
    PermissionUtils.checkPermissions(activity, 8, both);  // all granted: no request
    // With every permission granted and no rationale, nothing is requested, so the last request
    // stays the same object.
    assertSame(before, shadow.getLastRequestedPermission());
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
    PermissionUtils.checkPermissions(activity, 9, both);  // granted but rationale: asked again
    // Even a granted permission is asked again while its rationale flag is set.
    assertArrayEquals(new String[] {CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);

    assertTrue(PermissionUtils.checkSelfResult(new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED}));
    assertFalse(PermissionUtils.checkSelfResult(new int[] {PERMISSION_GRANTED, PERMISSION_DENIED}));
  }

  private static void layout(RelativeLayout l) {
    l.requestLayout();
    // Exact 400 by 400 specs give a layout pass that is the same on every run.
    l.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    l.layout(0, 0, 400, 400);
  }

  private void checkLayoutSwitch(RelativeLayout l, Consumer<Boolean> setCanLayout) {
    View child = new View(app);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
    l.addView(child, lp);
    layout(l);
    // With no margin the child starts at the left edge.
    assertEquals(0, child.getLeft());
    lp.leftMargin = 50;
    child.setLayoutParams(lp);
    setCanLayout.accept(false);
    layout(l);
    // With layout disabled, the pass keeps the child at 0 even though its margin is now 50.
    assertEquals(l.getClass().getName(), 0, child.getLeft());  // kept where it was
    setCanLayout.accept(true);
    layout(l);
    // Enabling layout again applies the 50-pixel margin.
    assertEquals(50, child.getLeft());
  }

  @Test
  public void videoLayoutsKeepChildrenInPlaceWhileLayoutDisabled() {
    com.examples.common.VideoLayout common = new com.examples.common.VideoLayout(app, null);
    checkLayoutSwitch(common, common::setCanLayout);
    com.examples.tool.VideoLayout tool = new com.examples.tool.VideoLayout(app, null);
    checkLayoutSwitch(tool, tool::setCanLayout);
  }

  private static SubPage page(String user, int id) {
    SubPage p = new SubPage();
    p.userID = user;
    p.pageID = (short) id;
    return p;
  }

  @Test
  public void subPageEqualityHashAndText() {
    SubPage a = page("a", 5);
    assertEquals(a, page("a", 5));
    // The hash is that of the userID followed by the pageID, "a" and 5 giving "a5".
    assertEquals("a5".hashCode(), a.hashCode());
    assertEquals(a.hashCode(), page("a", 5).hashCode());
    assertNotEquals(a, page("a", 6));
    assertNotEquals(a, page("b", 5));
    // A null userID on one side never matches a set one, in either order.
    assertNotEquals(a, page(null, 5));
    // The text form "a_5" is not equal to the SubPage it came from.
    assertNotEquals(a, "a_5");
    assertEquals("a_5", a.toString());
    assertNotEquals(page(null, 5), a);  // a null userID compares, not throws
    assertEquals(page(null, 5), page(null, 5));
  }

  @Test
  public void activitiesTrackedAndTerminalAppFinishesThemThenKillsProcess() {
    ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
    ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).setup();
    // mActivitys is private, so the list is read by reflection; the live list object is kept, so
    // later changes show in tracked.
    List<Activity> tracked = ReflectionHelpers.getField(DemoApp.getInstance(), "mActivitys");
    assertEquals(List.of(first.get(), second.get()), tracked);
    // Destroying the first screen removes it from the list, leaving only the second.
    first.pause().stop().destroy();
    assertEquals(List.of(second.get()), tracked);

    DemoApp.getInstance().terminalApp();
    assertTrue(second.get().isFinishing());
    // terminalApp finishes the activities at once but only posts the process kill, so the kill
    // happens after the main looper runs.
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));  // posted, not run inline
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
