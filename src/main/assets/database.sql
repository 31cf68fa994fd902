CREATE TABLE settings (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    playingRepeatMode INTEGER,
    playingShuffle INTEGER,
    appFirstRunTime INTEGER,
    ratingLastShown INTEGER,
    ratingDisabled INTEGER
);

CREATE TABLE categories (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    title TEXT
);

CREATE TABLE tracks (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    title TEXT,
    category_id INTEGER REFERENCES categories(id),
    url TEXT,
    path TEXT,
    duration INTEGER,
    download INTEGER
);

INSERT INTO settings (playingRepeatMode, playingShuffle, appFirstRunTime, ratingLastShown, ratingDisabled)
VALUES (0, 0, 0, 0, 0);

INSERT INTO categories (title) VALUES ('Duas of the days of Ramadan'), ('Duas of fasting'), ('Duas of the night prayer');

INSERT INTO tracks (title, category_id, url, path, duration, download) VALUES
    ('Dua of the first day', 1, 'https://example.com/duas/1/1.mp3', '', 185000, 0),
    ('Dua of the second day', 1, 'https://example.com/duas/1/2.mp3', '', 172000, 0),
    ('Dua of the third day', 1, 'https://example.com/duas/1/3.mp3', '', 194000, 0),
    ('Dua of breaking the fast', 2, 'https://example.com/duas/2/1.mp3', '', 65000, 0),
    ('Dua of suhoor', 2, 'https://example.com/duas/2/2.mp3', '', 58000, 0),
    ('Dua of the fasting person', 2, 'https://example.com/duas/2/3.mp3', '', 80000, 0),
    ('Dua of Qunoot', 3, 'https://example.com/duas/3/1.mp3', '', 240000, 0),
    ('Dua of Laylat al-Qadr', 3, 'https://example.com/duas/3/2.mp3', '', 45000, 0),
    ('Dua after Taraweeh', 3, 'https://example.com/duas/3/3.mp3', '', 120000, 0);
