/*
 * Empty common base; the category click handler casts items to it and tells subclasses apart with
 * instanceof.
 */
package com.zenmenix.weekly.adapter;

class ListItem {
}
