/*
 * Shared error text for acting on items before an inventory query.
 */
package jp.co.zenvanex.iabplugin

object IABConstants {
    const val NOT_QUERY_INVENTORY_ERROR = "You must query the inventory before purchasing or consuming an item."
}
