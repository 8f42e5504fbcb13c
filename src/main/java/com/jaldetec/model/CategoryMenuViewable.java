/*
 * Exposes the integer name and icon ids an implementing item supplies.
 */
package com.jaldetec.model;

public interface CategoryMenuViewable {

    int getName();

    int getIcon();

}
