package com.soldario.aiCharts.enums;

/**
 * Placement of an item relative to an anchor or inside a box: Near is left or top, Far is right or
 * bottom.
 */
public enum Alignment {
  Near, Center, Far
}
