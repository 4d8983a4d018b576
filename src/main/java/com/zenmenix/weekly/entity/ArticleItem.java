/*
 * Empty base type shared by the article item kinds.
 */
package com.zenmenix.weekly.entity;

public class ArticleItem 
{
	
}
