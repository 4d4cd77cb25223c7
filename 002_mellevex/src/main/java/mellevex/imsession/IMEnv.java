package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class IMEnv extends IMEnvBase {

	private static Connection db;

	/** The PACS database; on the first connection the schema shipped in schema.sql is applied. */
	public static synchronized Connection getDB() throws SQLException {
		// A connection that fails the 2-second check is replaced, and the schema is applied to
		// every new connection, not only the first.
		if (db == null || !db.isValid(2)) {
			if (db != null)
				db.close();
			db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
			applySchema(db);
		}
		return db;
	}

	/** The value of key in a configuration file (key=value lines), null when the file or the key is not there. */
	public static String getConfigProperty(String file, String key) {
		IMProperties p = new IMProperties();
		p.recRead(file);
		return p.getProperty(key);
	}

	private static void applySchema(Connection con) throws SQLException {
		String sql;
		try (InputStream in = IMEnv.class.getResourceAsStream("schema.sql")) {
			// Without schema.sql nothing is applied.
			if (in == null)
				return;
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Helper.ERRORLOG("schema.sql: " + e.getMessage());
			return;
		}
		try (Statement st = con.createStatement()) {
			// Statements are split at every ';', so no statement may hold a ';' of its own.
			for (String part : sql.split(";"))
				if (part.trim().length() > 0)
					st.execute(part);
		}
	}

}
