/*
 * Exercises BackendServer's account, code and feedback endpoints by raw form POSTs and compares
 * the JSON replies as text; each test starts its own server on port 0 and stops it afterwards.
 * Codes are fetched from /messagecode/code and cut out of the reply, and accountRules must run in
 * its written order, since later steps depend on accounts registered earlier.
 */
package cn.calvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.BackendServer;

/** The stand-in backend's rules that the account screens rest on. */
public class BackendServerTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start(0, 1.0f);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String post(String path, String form) throws Exception {
		return post(server, path, form);
	}

	/** Posts form to the stand-in server and returns its reply; the account and profile tests share it. */
	static String post(BackendServer server, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
		// Writing a body with doOutput set makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException for a status of 400 or more, so such a reply fails the
		// test instead of being compared.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private void assertOk(String path, String form) throws Exception {
		assertTrue(post(path, form).startsWith("{\"result\":\"ok\""));
	}

	private void assertError(String reason, String path, String form) throws Exception {
		// An error reply must match exactly, with the reason in both ErrorText and msg.
		assertEquals("{\"result\":\"error\",\"data\":[{\"ErrorText\":\"" + reason + "\",\"msg\":\"" + reason + "\"}]}",
				post(path, form));
	}

	/** The code that /messagecode/code sends to phone. */
	private String code(String phone) throws Exception {
		// The regex keeps the digits of the "msg" field; on no match replaceAll returns the whole
		// reply unchanged.
		return post("/messagecode/code", "Phone=" + phone).replaceAll(".*\"msg\":\"(\\d+)\".*", "$1");
	}

	@Test
	public void accountRules() throws Exception {
		String code1 = code("13800000001");
		// A valid code issued for another phone is rejected.
		assertError("验证码不正确！", "/passport/register", "Phone=13800000001&Password=secret1&Code=" + code("13800000003"));
		assertError("缺少参数 Code", "/passport/register", "Phone=13800000001&Password=secret1");
		assertOk("/passport/register", "Phone=13800000001&Password=secret1&Nickname=A&Code=" + code1);
		assertOk("/passport/register", "Phone=13800000002&Password=secret2&Nickname=B&Code=" + code("13800000002"));
		// A second registration of 13800000001, even with a fresh code, is refused.
		assertError("该手机号已注册！", "/passport/register", "Phone=13800000001&Password=other11&Code=" + code("13800000001"));
		assertError("该手机号未注册！", "/passport/login", "UserName=13800000009&Password=secret1");
		assertError("密码错误！", "/passport/login", "UserName=13800000001&Password=secret2");

		assertError("该手机号未注册！", "/passport/forgetpassword", "Phone=13800000009&NewPassword=abc123&NewPassword2=abc123");
		assertError("两次输入的密码不一致！", "/passport/forgetpassword", "Phone=13800000001&NewPassword=abc123&NewPassword2=abc124");
		// code1 was already used for the registration above and is expected to be rejected here.
		assertError("验证码不正确！", "/passport/forgetpassword", "Phone=13800000001&NewPassword=abc123&NewPassword2=abc123&Code=" + code1);
		// UID 1 is the first account registered in this test.
		assertError("原密码错误！", "/passport/password", "UID=1&OldPassword=wrong1&NewPassword=abc123&NewPassword2=abc123");
		assertError("用户不存在！", "/passport/password", "UID=7&OldPassword=secret1&NewPassword=abc123&NewPassword2=abc123");
		assertOk("/passport/login", "UserName=13800000001&Password=secret1");

		assertError("该手机号已被其他账号绑定！", "/passport/phone", "UID=1&Phone=13800000002");
		assertError("验证码不正确！", "/passport/phone", "UID=1&Phone=13800000004&Code=" + code("13800000005"));
		assertOk("/passport/phone", "UID=1&Phone=13800000004&Code=" + code("13800000004"));
	}

	@Test
	public void codesAndFeedbackNeedTheirFields() throws Exception {
		assertTrue(post("/messagecode/code", "Phone=13800000001").matches("\\{\"result\":\"ok\",\"data\":\\[\\{\"msg\":\"\\d{6}\"}]}"));
		assertError("缺少参数 Phone", "/messagecode/code", "Phone=");
		// Contents of one encoded space (%20) is reported missing.
		assertError("缺少参数 Contents", "/feedback", "UID=1&Contents=%20&ContactWay=13800000001");
	}
}
