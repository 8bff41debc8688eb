/*
 * The three kinds of group a member list can belong to.
 */
package com.zenmevel.epraise.model;

public enum GroupType 
{
	TUTOR_GROUP,
	CLASS,
	ACTIVITY;
}
