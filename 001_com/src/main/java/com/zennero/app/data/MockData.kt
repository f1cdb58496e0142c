/*
 * Supplies fixed in-memory sample data: one staff profile, a category list, a menu, twelve tables
 * and three empty order lists. Menu items point to their category only through a matching id
 * string, so the two lists must be kept in step by hand. Every value is built once, when the
 * object is first accessed, and is exposed through read-only List types or plain vals.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.StaffProfile
import com.zennero.app.model.TableStatus

object MockData {

    /**
     * The profile is a single fixed instance, and the shift hours are plain text, so nothing here
     * parses or checks them.
     */
    val sampleStaff = StaffProfile(
        name = "Cashier Sami",
        role = "Senior Staff",
        branch = "Main Branch",
        shift = "Shift A (08:00 - 16:00)"
    )

    /**
     * Of the eight ids, only cat_all is named by no menu item below. Each of the other seven is
     * the category of two or three items, so a category id that is renamed here must also be
     * renamed in menuItems.
     */
    val categories = listOf(
        Category("cat_all", "All Items", "Restaurant", 0xFF1E293BL),
        Category("cat_app", "Appetizers", "SoupKitchen", 0xFF10B981L),
        Category("cat_grill", "Grills & Kebabs", "KebabDining", 0xFFEF4444L),
        Category("cat_rice", "Rice & Biryani", "RiceBowl", 0xFFD97706L),
        Category("cat_wraps", "Wraps & Burgers", "Fastfood", 0xFFEAB308L),
        Category("cat_drinks", "Drinks & Juices", "LocalBar", 0xFF8B5CF6L),
        Category("cat_desserts", "Desserts", "Icecream", 0xFFEC4899L),
        Category("cat_pizza", "Pizza & Pasta", "LocalPizza", 0xFF06B6D4L)
    )

    /**
     * The third argument of each item must equal a Category id above; for example, m1 with
     * cat_rice falls under Rice & Biryani. imageCategory is a separate lowercase key that does not
     * follow the id; both cat_wraps items use burger. Four items (m1, m2, m6 and m12) have
     * isChefSpecial = true, and ids run from m1 to m15 without repeats.
     */
    val menuItems = listOf(
        MenuItem("m1", "Chicken Mandi", "cat_rice", 7.5, isVeg = false, isChefSpecial = true, description = "Aromatic basmati rice cooked with whole spices and tender chicken quarter.", imageCategory = "rice"),
        MenuItem("m2", "Mutton Mandi", "cat_rice", 9.5, isVeg = false, isChefSpecial = true, description = "Traditional Omani mutton served over fragrant spiced mandi rice.", imageCategory = "rice"),
        MenuItem("m3", "Fattoush Salad", "cat_app", 2.5, isVeg = true, isChefSpecial = false, description = "Fresh levantine salad with crisp greens, sumac, and toasted pita chips.", imageCategory = "appetizer"),
        MenuItem("m4", "Hummus with Pita", "cat_app", 1.8, isVeg = true, isChefSpecial = false, description = "Smooth chickpeas dip topped with extra virgin olive oil.", imageCategory = "appetizer"),
        MenuItem("m5", "Samboosa Cheese (4 pcs)", "cat_app", 1.3, isVeg = true, isChefSpecial = false, description = "Crispy golden fried pastry triangles stuffed with melted cheese.", imageCategory = "appetizer"),
        MenuItem("m6", "Mixed Grill Platter", "cat_grill", 8.5, isVeg = false, isChefSpecial = true, description = "Chicken tikka, lamb kebab, and shish taouk served with garlic sauce.", imageCategory = "grill"),
        MenuItem("m7", "Chicken Tikka Grill", "cat_grill", 4.2, isVeg = false, isChefSpecial = false, description = "Juicy charcoal grilled chicken pieces marinated in yogurt and spices.", imageCategory = "grill"),
        MenuItem("m8", "Crispy Chicken Wrap", "cat_wraps", 2.2, isVeg = false, isChefSpecial = false, description = "Crispy chicken tenders with lettuce, pickles, and garlic mayo roll.", imageCategory = "burger"),
        MenuItem("m9", "Falafel Roll", "cat_wraps", 1.5, isVeg = true, isChefSpecial = false, description = "Authentic falafel patties with tahini sauce and pickles wrapped in khubz.", imageCategory = "burger"),
        MenuItem("m10", "Fresh Mint Lemonade", "cat_drinks", 1.2, isVeg = true, isChefSpecial = false, description = "Chilled refreshing crushed ice mint and lemon juice blend.", imageCategory = "drink"),
        MenuItem("m11", "Avocado Smoothie", "cat_drinks", 1.8, isVeg = true, isChefSpecial = false, description = "Rich creamy avocado smoothie topped with honey and nuts.", imageCategory = "drink"),
        MenuItem("m12", "Kunafa with Cream", "cat_desserts", 3.2, isVeg = true, isChefSpecial = true, description = "Crispy spun pastry layered with sweet cheese and thick cream syrup.", imageCategory = "dessert"),
        MenuItem("m13", "Um Ali Dessert", "cat_desserts", 2.8, isVeg = true, isChefSpecial = false, description = "Warm Egyptian bread pudding with puff pastry, milk, raisins and nuts.", imageCategory = "dessert"),
        MenuItem("m14", "Margherita Pizza", "cat_pizza", 3.5, isVeg = true, isChefSpecial = false, description = "Classic woodfired style pizza with rich tomato sauce and fresh mozzarella.", imageCategory = "pizza"),
        MenuItem("m15", "BBQ Chicken Pizza", "cat_pizza", 4.8, isVeg = false, isChefSpecial = false, description = "Grilled chicken chunks, red onions, mozzarella and smoky BBQ drizzle.", imageCategory = "pizza")
    )

    /**
     * In each of these twelve tables, the id, number and label carry the same index, for example
     * t7, 7 and Table 7. Every table starts AVAILABLE, and the fourth argument takes only the
     * values 2, 4, 6 and 8.
     */
    val sampleTables = listOf(
        RestaurantTable("t1", 1, "Table 1", 4, TableStatus.AVAILABLE),
        RestaurantTable("t2", 2, "Table 2", 2, TableStatus.AVAILABLE),
        RestaurantTable("t3", 3, "Table 3", 6, TableStatus.AVAILABLE),
        RestaurantTable("t4", 4, "Table 4", 4, TableStatus.AVAILABLE),
        RestaurantTable("t5", 5, "Table 5", 4, TableStatus.AVAILABLE),
        RestaurantTable("t6", 6, "Table 6", 8, TableStatus.AVAILABLE),
        RestaurantTable("t7", 7, "Table 7", 2, TableStatus.AVAILABLE),
        RestaurantTable("t8", 8, "Table 8", 4, TableStatus.AVAILABLE),
        RestaurantTable("t9", 9, "Table 9", 6, TableStatus.AVAILABLE),
        RestaurantTable("t10", 10, "Table 10", 4, TableStatus.AVAILABLE),
        RestaurantTable("t11", 11, "Table 11", 2, TableStatus.AVAILABLE),
        RestaurantTable("t12", 12, "Table 12", 4, TableStatus.AVAILABLE)
    )

    /**
     * These three order lists are empty and are typed explicitly, because listOf() with no
     * elements gives nothing to infer a type from. Only tables 12, 5 and 3 get such a list.
     */
    val defaultTable12Orders = listOf<OrderItem>()
    val defaultTable5Orders = listOf<OrderItem>()
    val defaultTable3Orders = listOf<OrderItem>()

}
