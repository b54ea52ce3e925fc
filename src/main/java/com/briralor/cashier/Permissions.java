package com.briralor.cashier;

/**
 * Role-based access rules. Every gate checks through this class.
 */
public class Permissions {

    /** Everyone except linen attendants and directors. */
    public static boolean canAccessTabs(String role) {
        // A deny-list, so null or unknown roles get tab access. OrderRequestsActivity relies on
        // this gate.
        return !"linen_attendant".equals(role) && !"director".equals(role);
    }

    /**
     * An allow-list, so null or unknown roles are refused.
     */
    public static boolean canAccessSaunaCheckin(String role) {
        return "supervisor".equals(role)
                || "manager".equals(role)
                || "receptionist".equals(role)
                || "masseuse".equals(role)
                || "linen_attendant".equals(role);
    }

    /** Stock view; not for linen attendants or directors. */
    public static boolean canAccessStock(String role) {
        // Currently the same rule as canAccessTabs but kept separate, so changing one does not
        // change the other.
        return !"linen_attendant".equals(role) && !"director".equals(role);
    }

    public static boolean canAccessDashboard(String role) {
        return "director".equals(role)
                || "supervisor".equals(role)
                || "manager".equals(role);
    }

    /** Sales reports are for Directors, Supervisors and Managers — not Cashiers. */
    public static boolean canAccessReports(String role) {
        return "director".equals(role)
                || "supervisor".equals(role)
                || "manager".equals(role);
    }

    /** Supervisor-only. */
    public static boolean canAccessSyncStatus(String role) {
        // Exact match only; managers and directors are refused.
        return "supervisor".equals(role);
    }

    /** Supervisors and managers: product / menu management. */
    public static boolean canAccessProducts(String role) {
        return "supervisor".equals(role) || "manager".equals(role);
    }

    public static boolean canAccessCustomers(String role) {
        // Tied to tabs: changing canAccessTabs changes customer access too.
        return canAccessTabs(role);
    }

    /** Only a supervisor or manager may remove an old open tab. */
    public static boolean canRemoveOldTabs(String role) {
        return "supervisor".equals(role) || "manager".equals(role);
    }

    /** Back-dating a sale is supervisor / manager only. */
    public static boolean canBackdateSales(String role) {
        return "supervisor".equals(role) || "manager".equals(role);
    }

    /** Supervisor-only settings. */
    public static boolean canAccessSettings(String role) {
        return "supervisor".equals(role);
    }

    // ============================================================
    //  Spa module
    // ============================================================

    /** Supervisors, managers, receptionists, masseuses and cashiers. */
    public static boolean canAccessSpa(String role) {
        return "supervisor".equals(role)
                || "manager".equals(role)
                || "receptionist".equals(role)
                || "masseuse".equals(role)
                || "cashier".equals(role);
    }

    /** Lockers: supervisors, managers, receptionists and cashiers. */
    public static boolean canManageSpaLockers(String role) {
        return "supervisor".equals(role)
                || "manager".equals(role)
                || "receptionist".equals(role)
                || "cashier".equals(role);
    }

    /** Setting up rooms (add/edit/remove) is reception-managed. */
    public static boolean canSetupRooms(String role) {
        return "supervisor".equals(role)
                || "manager".equals(role)
                || "receptionist".equals(role);
    }

    /** Rooms: supervisors, managers, receptionists and cashiers. */
    public static boolean canAccessRooms(String role) {
        return "supervisor".equals(role)
                || "manager".equals(role)
                || "receptionist".equals(role)
                || "cashier".equals(role);
    }

    /** Kitchen menu editing — same gate as products (supervisor / manager). */
    public static boolean canManageKitchenMenu(String role) {
        // Tied to products: changing canAccessProducts changes kitchen menu access too.
        return canAccessProducts(role);
    }

    /**
     * Where a role should land on login. Cashiers land on the tabs screen; the linen
     * attendant lands on the sauna check-in screen; roles with dashboard access get the
     * dashboard; anyone else gets the tabs screen.
     */
    public static Class<?> homeActivityFor(String role) {
        // Order matters. Linen attendants and directors must land somewhere other than tabs,
        // because the tabs gate sends them back here. A null or unknown role falls through to
        // tabs.
        if ("cashier".equals(role)) return TabsActivity.class;
        if ("linen_attendant".equals(role)) return SaunaCheckinActivity.class;
        if (canAccessDashboard(role)) return DashboardActivity.class;
        return TabsActivity.class;
    }
}
