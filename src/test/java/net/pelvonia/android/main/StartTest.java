package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Before
  public void setUp() {
    Host.server();
    CurrentUser.setUserId(null);
  }

  @Test
  public void loginRestoresTheSeededUser() {
    Host.login("zhangsan");
    assertEquals("3", CurrentUser.getUserId());
    assertEquals("zhangsan", CurrentUser.getUserName());
    assertEquals("张三", CurrentUser.getUserRealName());
    assertEquals(2, CurrentUser.getUserDepId());
    assertEquals("办公室", CurrentUser.getUserDepName());
    assertEquals(500, CurrentUser.getUserSignInRadius());
    assertEquals("08:00:00", CurrentUser.getFirstSignInTimeLimit());
  }

  @Test
  public void nothingStoredLeavesNoUser() {
    ConfigHelper.setLastLoginUser(RuntimeEnvironment.getApplication(), "");
    ToolHelper.initialCurrentUser(RuntimeEnvironment.getApplication());
    assertNull(CurrentUser.getUserId());
  }
}
