package com.mm.chat.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.chat.app.entity.ActionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply rules every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class ToolUtilTest {

	@Test
	public void parseResultReadsObjectsListsFailuresAndGarbage() {
		ActionResult obj = ToolUtil.parseResult("{\"success\":\"true\",\"result\":{\"id\":12,\"ext\":{\"a\":\"b\"}}}");
		assertTrue(obj.isSuccess());
		assertEquals("12", obj.getMapList().get("id"));
		assertEquals("b", ToolUtil.jsonToMap(obj.getMapList().get("ext")).get("a"));

		ActionResult list = ToolUtil.parseResult("{\"success\":\"true\",\"result\":[{\"name\":\"x\"},{\"name\":\"y\"}]}");
		assertEquals("y", list.getResultList().get(1).get("name"));

		ActionResult fail = ToolUtil.parseResult("{\"success\":\"false\",\"result\":\"请先登录\"}");
		assertFalse(fail.isSuccess());
		assertEquals("请先登录", fail.getMessage());

		ActionResult garbled = ToolUtil.parseResult("error");
		assertFalse(garbled.isSuccess());
		assertEquals("操作失败", garbled.getMessage());
	}

	@Test
	public void parseResultForPageReadsTotalAndRows() {
		ActionResult page = ToolUtil.parseResultForPage("{\"success\":\"true\",\"total\":\"37\",\"result\":[{\"id\":\"1\"}]}");
		assertTrue(page.isSuccess());
		assertEquals(37, page.getTotal());
		assertEquals("1", page.getResultList().get(0).get("id"));
		assertFalse(ToolUtil.parseResultForPage("{\"success\":\"false\",\"result\":\"失败\"}").isSuccess());
		assertFalse(ToolUtil.parseResultForPage("<html>").isSuccess());
	}
}
