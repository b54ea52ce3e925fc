/*
 * Checks the role gates in Permissions and the home screen each role lands on. rule runs one gate
 * over ROLES in order and compares the resulting Y/- string, so each expected pattern, the column
 * header comment and the order of ROLES must agree. homeScreenPerRole also checks that every role
 * passes the gate of its own home screen.
 */
package com.briralor.cashier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The role rules every gate and the drawer rest on. */
public class PermissionsTest {

    /**
     * The order here fixes each letter's position in every pattern; a new role needs one more
     * letter in every rule call.
     */
    private static final String[] ROLES = {"supervisor", "manager", "director", "cashier",
            "receptionist", "masseuse", "linen_attendant"};

    /** One letter per role above: Y allowed, - refused. */
    private static void rule(String expected, java.util.function.Predicate<String> gate) {
        // For example canAccessSettings yields "Y------": only the first role, supervisor, passes.
        StringBuilder got = new StringBuilder();
        for (String r : ROLES) got.append(gate.test(r) ? 'Y' : '-');
        assertEquals(expected, got.toString());
    }

    @Test
    public void gatesByRole() {
        //                      SUP MGR DIR CSH REC MAS LIN
        rule("YY-YYY-", Permissions::canAccessTabs);
        rule("YY-YYY-", Permissions::canAccessCustomers);
        rule("YY-YYY-", Permissions::canAccessStock);
        rule("YYY----", Permissions::canAccessDashboard);
        rule("YYY----", Permissions::canAccessReports);
        rule("YY-----", Permissions::canAccessProducts);
        rule("YY-----", Permissions::canManageKitchenMenu);
        rule("YY-----", Permissions::canRemoveOldTabs);
        rule("YY-----", Permissions::canBackdateSales);
        rule("Y------", Permissions::canAccessSettings);
        rule("Y------", Permissions::canAccessSyncStatus);
        rule("YY--YYY", Permissions::canAccessSaunaCheckin);
        rule("YY-YYY-", Permissions::canAccessSpa);
        rule("YY-YY--", Permissions::canManageSpaLockers);
        rule("YY-YY--", Permissions::canAccessRooms);
        rule("YY--Y--", Permissions::canSetupRooms);
    }

    @Test
    public void homeScreenPerRole() {
        assertEquals(DashboardActivity.class, Permissions.homeActivityFor("supervisor"));
        assertEquals(DashboardActivity.class, Permissions.homeActivityFor("manager"));
        assertEquals(DashboardActivity.class, Permissions.homeActivityFor("director"));
        assertEquals(TabsActivity.class, Permissions.homeActivityFor("cashier"));
        assertEquals(TabsActivity.class, Permissions.homeActivityFor("receptionist"));
        assertEquals(TabsActivity.class, Permissions.homeActivityFor("masseuse"));
        assertEquals(SaunaCheckinActivity.class, Permissions.homeActivityFor("linen_attendant"));
        // Every home admits its own role, so a gate never bounces a user back to itself.
        for (String r : ROLES) {
            Class<?> home = Permissions.homeActivityFor(r);
            // Any home that is neither tabs nor dashboard is checked with the sauna check-in gate,
            // the home the test expects for linen_attendant.
            boolean admitted = home == TabsActivity.class ? Permissions.canAccessTabs(r)
                    : home == DashboardActivity.class ? Permissions.canAccessDashboard(r)
                    : Permissions.canAccessSaunaCheckin(r);
            // The role is the assertion message, so a failure names the role whose home refuses
            // it.
            assertEquals(r, true, admitted);
        }
    }
}
