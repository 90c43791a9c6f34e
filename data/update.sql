-- The server's updated database (stubs/data/main.sqlite) = data/main.sql + this file: one new
-- place, for the "database update" job (new sqlite_hash in stubs/data/main_json_update.json).
INSERT INTO markers (icon_url, name, latitude, longitude, more_info_url, description, favorite, map_name, map_id, recommended, user_point, server_id, country, city, address, gallery, gallery_author, author, updated, tel_ext, website, email, opening_hours, descriptionUrl, descriptionAuthor, ratingPlus, ratingMinus) VALUES
('http://api.portal.example/images/icons/food.png', 'Stadtgarten Beer Garden', 49.0163, 12.1023, 'http://api.portal.example/place/5011.json',
 'Beer garden under chestnut trees in the town park, reached on foot by Parkweg. New this season.',
 0, 'Food & Drink', 3, 0, 0, 5011, 'Germany', 'Regensburg', 'Parkweg 1', '', '', 'Guide editors', 0,
 '+49 941 5550111', 'http://stadtgarten.example', '', 'May-Sep: Mo-Su 11:00-22:00', '', '', 3, 0);
