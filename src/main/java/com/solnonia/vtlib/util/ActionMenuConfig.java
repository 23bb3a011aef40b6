/*
 * Builds two fixed menus of tappable actions once, at class load: the driver options menu and the
 * main dashboard menu. Both are exposed through the shared INSTANCE. Each menu is a MenuConfig
 * that maps a tag string, read from string resources, to a MenuItem pairing a MenuAction with a
 * label. The static initializer reads resources through VtApplication.instance, so that instance
 * must be set before this class is first used. Callers look up an item by the tag of the button
 * they hold, then resolve its label with a Context.
 */
package com.solnonia.vtlib.util;

import com.solnonia.vtlib.R;

import static com.solnonia.vtlib.R.string.*;

import android.content.Context;
import android.content.res.Resources;

import com.solnonia.vtlib.app.VtApplication;

import java.util.HashMap;
import java.util.Map;

public class ActionMenuConfig {
    /**
     * The label comes either from a literal string or from a string resource id. Whichever
     * constructor is used leaves the other field at its default, null or 0.
     */
    public static class MenuItem {
        private String labelText;
        private int labelRes;
        private final MenuAction action;

        MenuItem(MenuAction action, int labelRes) {
            this.action = action;
            this.labelRes = labelRes;
        }

        MenuItem(MenuAction action, String labelText) {
            this.action = action;
            this.labelText = labelText;
        }

        public MenuAction getAction() {
            return action;
        }

        /**
         * A non-null labelText wins; otherwise the resource id is resolved. An item built with a
         * null literal therefore looks up resource 0, which is not found and yields null.
         */
        public String getLabel(Context context) {
            return labelText == null
                    ? getLabelFromResource(context)
                    : labelText;
        }

        private String getLabelFromResource(Context context) {
            try {
                return context.getResources().getString(labelRes);
            } catch (Resources.NotFoundException e) {
                // A missing resource yields a null label instead of an exception, so callers of
                // getLabel must handle null.
                return null;
            }
        }

    }

    /**
     * Each of these sixteen constants is used by exactly one item in the static block: ten in the
     * driver menu and six in the dashboard menu.
     */
    public enum MenuAction {
        GAIN_TIME,
        EQUIPMENT,
        SHIPPING_DOCS,
        REMARK,
        ROADSIDE_INSPECTION,
        LOGON_CODRIVER,
        EXCEPTION,
        SWITCH_CODRIVER,
        RETURN_TO_HOS,
        DOCUMENT,
        RECAP,
        DATA_TRANSFER,
        OPTIONS,
        SHIFT_CYCLE,
        LOGS,
        DVIR
    }

    public static class MenuConfig {
        private final Map<String, MenuItem> items;

        /**
         * The builder's map is taken as is, not copied, so the config and its builder share one
         * map.
         */
        private MenuConfig(MenuConfigBuilder builder) {
            items = builder.items;
        }

        public MenuItem getItem(String tag) {
            return items.get(tag);
        }

        /**
         * Returns the live backing HashMap. Its iteration order is not the order in which items
         * were added, and changes made through it show up for every holder of this config.
         */
        public Map<String, MenuItem> getItems() {
            return items;
        }

        public static class MenuConfigBuilder {
            private Map<String, MenuItem> items = new HashMap<>();

            /**
             * Package-private, so only code in this package can add entries. A tag already present
             * is overwritten, so two buttons whose tags resolve to the same text leave only the
             * later item.
             */
            MenuConfigBuilder addItem(String tag, MenuItem item) {
                items.put(tag, item);
                return this;
            }

            public MenuConfig build() {
                return new MenuConfig(this);
            }
        }
    }

    private final MenuConfig driverMenu;
    private final MenuConfig dashboardMenu;

    ActionMenuConfig(MenuConfig driverMenu, MenuConfig dashboardMenu) {
        this.driverMenu = driverMenu;
        this.dashboardMenu = dashboardMenu;
    }

    public MenuConfig getDriverMenu() {
        return driverMenu;
    }

    public MenuConfig getDashboardMenu() {
        return dashboardMenu;
    }

    /**
     * Package-visible singleton, assigned at the end of the static block below.
     */
    static final ActionMenuConfig INSTANCE;

    static {
        Resources r = VtApplication.instance.getResources();
        // Keys are the resolved tag texts, not the resource ids, so getItem must be passed the
        // same text the button's tag carries.
        MenuConfig driverMenu = new MenuConfig.MenuConfigBuilder()
                .addItem(r.getString(driver_options_btn0_tag),
                        new MenuItem(MenuAction.EQUIPMENT, do_switch_equipment))
                .addItem(r.getString(driver_options_btn1_tag),
                        new MenuItem(MenuAction.SHIPPING_DOCS, do_shipping_docs))
                .addItem(r.getString(driver_options_btn2_tag),
                        new MenuItem(MenuAction.REMARK, do_remark))
                .addItem(r.getString(driver_options_btn3_tag),
                        new MenuItem(MenuAction.LOGON_CODRIVER, do_logon_co_driver))
                .addItem(r.getString(driver_options_btn4_tag),
                        new MenuItem(MenuAction.GAIN_TIME, do_gain_time))
                .addItem(r.getString(driver_options_btn5_tag),
                        new MenuItem(MenuAction.EXCEPTION, do_exception))
                .addItem(r.getString(driver_options_btn6_tag),
                        new MenuItem(MenuAction.DATA_TRANSFER, main_hos_data_transfer))
                .addItem(r.getString(driver_options_btn7_tag),
                        new MenuItem(MenuAction.SWITCH_CODRIVER, do_switch_co_driver))
                .addItem(r.getString(driver_options_btn8_tag),
                        new MenuItem(MenuAction.RETURN_TO_HOS, do_return_hos_main))
                .addItem(r.getString(driver_options_btn9_tag),
                        new MenuItem(MenuAction.DOCUMENT, do_add_document))
                .build();

        MenuConfig dashboardMenu = new MenuConfig.MenuConfigBuilder()
                .addItem(r.getString(main_dashboard_btn0_tag),
                        new MenuItem(MenuAction.RECAP, recap))
                .addItem(r.getString(main_dashboard_btn1_tag),
                        new MenuItem(MenuAction.ROADSIDE_INSPECTION, do_roadside_inspection))
                .addItem(r.getString(main_dashboard_btn2_tag),
                        new MenuItem(MenuAction.OPTIONS, main_hos_driver_options))
                .addItem(r.getString(main_dashboard_btn3_tag),
                        new MenuItem(MenuAction.LOGS, main_hos_logs))
                .addItem(r.getString(main_dashboard_btn4_tag),
                        new MenuItem(MenuAction.DVIR, main_hos_dvir))
                .addItem(r.getString(main_dashboard_btn5_tag),
                        new MenuItem(MenuAction.SHIFT_CYCLE, main_hos_shift_cycle))
                .build();

        INSTANCE = new ActionMenuConfig(driverMenu, dashboardMenu);
    }

}
