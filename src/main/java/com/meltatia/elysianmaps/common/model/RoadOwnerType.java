/*
 * Who a road belongs to: a nation, a town or an admin.
 */
package com.meltatia.elysianmaps.common.model;

public enum RoadOwnerType {
    NATION,
    TOWN,
    ADMIN
}
