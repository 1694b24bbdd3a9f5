package com.bt.fb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 掛在函數前面，可讓 unity 呼叫該函數<br>
 * <br>
 * EX:
 * 
 * <pre>
 * 	&#064;UnityCallable()
 *  public void testCall()
 *  {
 *  	// do something
 *  }
 * </pre>
 * 
 * 
 */
@Target(ElementType.METHOD)
public @interface UnityCallable
{
	
}
