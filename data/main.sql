-- Main database of the city guide (app 1012): the asset src/main/assets/en/main.sqlite.
-- Built by data/build.sh with the sqlite3 command line tool; data/update.sql adds to it for the
-- server's updated database (stubs/data/main.sqlite).
-- The area: a made-up old town quarter about 1 km across, centre 49.0190 N, 12.0970 E, the same
-- streets as data/osm/offlineMap1012.osm. Names, addresses, phone numbers and texts are invented.
-- Coordinates have four decimals: Android's cursor turns a REAL into text with six significant
-- digits, so more would be cut off when the app reads them.

-- DbManager opens the main database with version 1; a higher user_version would make
-- SQLiteOpenHelper refuse to downgrade.
PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- Schema version of the content: above 1 the app reads the extended marker columns (tel_ext,
-- website, email, opening_hours, descriptionAuthor, descriptionUrl, ratingPlus, ratingMinus),
-- from 5 the address search uses addr_search.msa_search, from 7 the search suggests the maps with
-- map_list.type_id 4 or 19.
CREATE TABLE version (sqlite INTEGER);
INSERT INTO version VALUES (7);

-- Main menu (MainMenuHelper, StartActivity's start-up check): type is an IntentChooser type; map
-- rows carry the map_list.map_id in url and button_id.
CREATE TABLE main_menu (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url, title, type, url, buttons_order INTEGER, button_id INTEGER, updated BOOL);
INSERT INTO main_menu (icon_url, title, type, url, buttons_order, button_id, updated) VALUES
('http://api.portal.example/images/menu/map.png', 'City map', 'main', '', 1, 0, 0),
('http://api.portal.example/images/icons/sights.png', 'Sights', 'map', '1', 2, 1, 0),
('http://api.portal.example/images/icons/museums.png', 'Museums', 'map', '2', 3, 2, 0),
('http://api.portal.example/images/icons/food.png', 'Food & Drink', 'map', '3', 4, 3, 0),
('http://api.portal.example/images/menu/categories.png', 'All categories', 'categories_list', '', 5, 0, 0),
('http://api.portal.example/images/menu/search.png', 'Search', 'search', '', 6, 0, 0),
('http://api.portal.example/images/menu/favorites.png', 'Favourites', 'favorites', '', 7, 0, 0),
('http://api.portal.example/images/menu/route.png', 'My routes', 'route', '', 8, 0, 0),
('http://api.portal.example/images/menu/offers.png', 'Offers', 'invitation', '', 9, 0, 0),
('', 'More', 'separator', '', 10, 0, 0),
('http://api.portal.example/images/menu/settings.png', 'Settings', 'settings', '', 11, 0, 0),
('http://api.portal.example/images/menu/contact.png', 'Contact us', 'contact_us', 'guide@portal.example', 12, 0, 0),
('', 'The guide on the web', 'webview', 'http://portal.example/guides/1012', 13, 0, 0),
('', 'Tourist office', 'link', 'http://tourist-office.example', 14, 0, 0),
('', 'Add your company', 'add_company', '', 15, 0, 0),
('', 'Rate this guide', 'review', '', 16, 0, 0),
('', 'More city guides', 'link_to_single_guide', 'com.example.cityguides', 17, 0, 0),
('http://api.portal.example/images/menu/map.png', 'Offline maps', 'apps_relations', '', 18, 0, 0),
('http://api.portal.example/images/menu/map.png', 'Choose a region', 'easy_apps_relations', 'http://relations.example/appsRelations/api/getList/module/35561/v/1/?lang=en', 19, 0, 0),
('http://api.portal.example/images/menu/route.png', 'Directions', 'routing', '', 20, 0, 0),
('http://api.portal.example/images/menu/favorites.png', 'My map', 'mymap', '', 21, 0, 0),
('http://api.portal.example/images/menu/map.png', 'My places on the map', 'map_editable', '', 22, 0, 0),
('', 'Old town from the tower', 'picture', 'http://api.portal.example/images/places/5004-1.png', 23, 0, 0),
('', 'Call the tourist office', 'tel', '+499415550100', 24, 0, 0),
('', 'Write to the tourist office', 'email', 'info@tourist-office.example', 25, 0, 0),
('', 'Cathedral website', 'site', 'http://cathedral.example', 26, 0, 0),
('', 'Premium access', 'premium_access', '', 27, 0, 0),
('', 'Premium at a sale price', 'sale', '', 28, 0, 0),
('', 'Tourist or resident?', 'tourist_or_resident', '', 29, 0, 0);

-- Catalogue of maps (categories). type_id: 4 sights, 3 museums (the route planner offers both as
-- sources), 1 food and drink. map_id_first is only read when a map_list_first table exists (it
-- does not: the catalogue is flat).
CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT, type_id INTEGER, map_id_first INTEGER);
INSERT INTO map_list (map_id, map_name, map_icon, type_id, map_id_first) VALUES
(1, 'Sights', 'http://api.portal.example/images/icons/sights.png', 4, 0),
(2, 'Museums', 'http://api.portal.example/images/icons/museums.png', 3, 0),
(3, 'Food & Drink', 'http://api.portal.example/images/icons/food.png', 1, 0);

-- Places. server_id is the place id the server knows (more_info_url = /place/<server_id>.json).
CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, ratingPlus INTEGER, ratingMinus INTEGER);
INSERT INTO markers (icon_url, name, latitude, longitude, more_info_url, description, favorite, map_name, map_id, recommended, user_point, server_id, country, city, address, gallery, gallery_author, author, updated, tel_ext, website, email, opening_hours, descriptionUrl, descriptionAuthor, ratingPlus, ratingMinus) VALUES
('http://api.portal.example/images/icons/sights.png', 'Old Cathedral', 49.0199, 12.0947, 'http://api.portal.example/place/5001.json',
 'Three-aisled church of grey sandstone on the small square west of the town hall. The twin towers can be climbed on summer afternoons.',
 0, 'Sights', 1, 1, 0, 5001, 'Germany', 'Regensburg', 'Domplatz 1', '', '', 'Guide editors', 0,
 '+49 941 5550101', 'http://cathedral.example', 'visits@cathedral.example', 'Mo-Sa 09:00-17:00; Su 12:00-17:00', 'http://api.portal.example/authors/1', 1, 24, 1),
('http://api.portal.example/images/icons/sights.png', 'Old Town Hall', 49.0199, 12.0977, 'http://api.portal.example/place/5002.json',
 'Gabled town hall with a painted council chamber on the first floor. Guided tours start at the main door every hour.',
 0, 'Sights', 1, 0, 0, 5002, 'Germany', 'Regensburg', 'Rathausplatz 1', '', '', 'Guide editors', 0,
 '+49 941 5550102', 'http://townhall.example', 'tours@townhall.example', 'Mo-Su 10:00-16:00', 'http://api.portal.example/authors/1', 1, 17, 2),
('http://api.portal.example/images/icons/sights.png', 'Market Fountain', 49.0193, 12.0971, 'http://api.portal.example/place/5003.json',
 'Octagonal stone fountain in the pedestrian part of Marktgasse, a meeting point on market days.',
 0, 'Sights', 1, 0, 0, 5003, 'Germany', 'Regensburg', 'Marktgasse 9', '', '', 'Guide editors', 0,
 '', '', '', '', '', '', 9, 0),
('http://api.portal.example/images/icons/sights.png', 'River Gate Tower', 49.0217, 12.0936, 'http://api.portal.example/place/5004.json',
 'The last of the old river gates, with a small viewing platform over the quay.',
 0, 'Sights', 1, 0, 0, 5004, 'Germany', 'Regensburg', 'Donaukai 3', '', '', 'Guide editors', 0,
 '+49 941 5550104', '', '', 'Apr-Oct: Mo-Su 10:00-18:00', '', '', 11, 1),
('http://api.portal.example/images/icons/museums.png', 'City History Museum', 49.0207, 12.0961, 'http://api.portal.example/place/5005.json',
 'Models, maps and household objects telling the story of the quarter from the first bridge to the present.',
 0, 'Museums', 2, 1, 0, 5005, 'Germany', 'Regensburg', 'Lindengasse 14', '', '', 'Guide editors', 0,
 '+49 941 5550105', 'http://history-museum.example', 'info@history-museum.example', 'Tu-Su 10:00-17:00', '', '', 31, 2),
('http://api.portal.example/images/icons/museums.png', 'Salt Store Gallery', 49.0181, 12.0937, 'http://api.portal.example/place/5006.json',
 'Changing exhibitions of regional painters in a former salt warehouse.',
 0, 'Museums', 2, 0, 0, 5006, 'Germany', 'Regensburg', 'Fischergasse 21', '', '', 'Guide editors', 0,
 '+49 941 5550106', 'http://saltstore.example', '', 'We-Su 11:00-18:00', '', '', 6, 1),
('http://api.portal.example/images/icons/museums.png', 'Clock Museum', 49.0208, 12.1008, 'http://api.portal.example/place/5007.json',
 'A private collection of tower clocks and pocket watches; the big clockwork strikes at noon.',
 0, 'Museums', 2, 0, 0, 5007, 'Germany', 'Regensburg', 'Schlossweg 5', '', '', 'Guide editors', 0,
 '+49 941 5550107', 'http://clocks.example', 'hello@clocks.example', 'Th-Su 12:00-17:00', '', '', 14, 0),
('http://api.portal.example/images/icons/food.png', 'Café am Brunnen', 49.0200, 12.0968, 'http://api.portal.example/place/5008.json',
 'Coffee, cakes and a terrace facing the fountain.',
 0, 'Food & Drink', 3, 0, 0, 5008, 'Germany', 'Regensburg', 'Marktgasse 4', '', '', 'Guide editors', 0,
 '+49 941 5550108', '', 'cafe@brunnen.example', 'Mo-Su 08:00-19:00', '', '', 20, 3),
('http://api.portal.example/images/icons/food.png', 'Zum Goldenen Anker', 49.0216, 12.0994, 'http://api.portal.example/place/5009.json',
 'Inn on the quay serving river fish and regional dishes; tables outside in summer.',
 0, 'Food & Drink', 3, 1, 0, 5009, 'Germany', 'Regensburg', 'Donaukai 17', '', '', 'Guide editors', 0,
 '+49 941 5550109', 'http://goldener-anker.example', 'table@goldener-anker.example', 'Tu-Su 11:30-23:00', '', '', 27, 4),
('http://api.portal.example/images/icons/food.png', 'Lindenhof Bakery', 49.0175, 12.0986, 'http://api.portal.example/place/5010.json',
 'Small bakery known for its rye bread and plum cake.',
 0, 'Food & Drink', 3, 0, 0, 5010, 'Germany', 'Regensburg', 'Kirchgasse 8', '', '', 'Guide editors', 0,
 '+49 941 5550110', '', '', 'Mo-Sa 06:30-18:00', '', '', 8, 0);

-- Address search (EasyMapSearchHelper, AddressSearchFragment): msa_search is the address in lower
-- case with the words run together, matched from the end ("%word1word2").
CREATE TABLE addr_search (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , latitude FLOAT, longitude FLOAT, msa_address TEXT, msa_search TEXT);
INSERT INTO addr_search (latitude, longitude, msa_address, msa_search) VALUES
(49.0199, 12.0947, 'Domplatz 1', 'domplatz1'),
(49.0199, 12.0977, 'Rathausplatz 1', 'rathausplatz1'),
(49.0196, 12.0962, 'Rathausplatz 3', 'rathausplatz3'),
(49.0193, 12.0971, 'Marktgasse 9', 'marktgasse9'),
(49.0200, 12.0968, 'Marktgasse 4', 'marktgasse4'),
(49.0181, 12.0971, 'Marktgasse 20', 'marktgasse20'),
(49.0216, 12.0912, 'Donaukai 1', 'donaukai1'),
(49.0217, 12.0936, 'Donaukai 3', 'donaukai3'),
(49.0216, 12.0962, 'Donaukai 9', 'donaukai9'),
(49.0216, 12.0994, 'Donaukai 17', 'donaukai17'),
(49.0189, 12.0925, 'Hauptstraße 10', 'hauptstraße10'),
(49.0189, 12.0995, 'Hauptstraße 25', 'hauptstraße25'),
(49.0204, 12.0915, 'Lindengasse 3', 'lindengasse3'),
(49.0207, 12.0961, 'Lindengasse 14', 'lindengasse14'),
(49.0204, 12.1022, 'Lindengasse 30', 'lindengasse30'),
(49.0175, 12.0986, 'Kirchgasse 8', 'kirchgasse8'),
(49.0173, 12.0951, 'Kirchgasse 15', 'kirchgasse15'),
(49.0173, 12.1022, 'Kirchgasse 27', 'kirchgasse27'),
(49.0208, 12.0937, 'Fischergasse 6', 'fischergasse6'),
(49.0181, 12.0937, 'Fischergasse 21', 'fischergasse21'),
(49.0208, 12.1008, 'Schlossweg 5', 'schlossweg5'),
(49.0182, 12.1007, 'Schlossweg 12', 'schlossweg12'),
(49.0193, 12.0955, 'Domgasse 2', 'domgasse2'),
(49.0193, 12.0985, 'Brunnengasse 1', 'brunnengasse1'),
(49.0163, 12.1023, 'Parkweg 1', 'parkweg1'),
(49.0163, 12.0903, 'Stadtring 40', 'stadtring40');

-- Authors of place descriptions (MarkersLicense; markers.descriptionAuthor = authorId).
CREATE TABLE author (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license);
INSERT INTO author (authorId, author, authorUrl, license) VALUES
(1, 'Guide editors', 'http://api.portal.example/authors/1', 'Text licensed under <a href="https://creativecommons.org/licenses/by-sa/4.0/">CC BY-SA 4.0</a>');
