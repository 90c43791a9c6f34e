#!/bin/sh
# Rebuilds the data files from their sources (see data/README.md).
#   sh data/build.sh         the two databases, then the hashes and sizes in the main JSON files
#   sh data/build.sh --map   also the offline map zip (Maven + Maven Central), verified before use
# Needs sqlite3 and python3 (and mvn, java, zip for --map).
set -e
cd "$(dirname "$0")/.."

ASSET_DB=src/main/assets/en/main.sqlite
SERVER_DB=stubs/data/main.sqlite
ZIP=src/main/assets/offlineMap1012-v2.zip

mkdir -p src/main/assets/en stubs/data
rm -f "$ASSET_DB" "$SERVER_DB"
sqlite3 "$ASSET_DB" < data/main.sql
cat data/main.sql data/update.sql | sqlite3 "$SERVER_DB"
# the geocoder stand-in's address table: the addresses of the database's address search
sqlite3 -json "$ASSET_DB" "SELECT msa_address || ', Regensburg' AS address, latitude, longitude FROM addr_search ORDER BY id" \
    | python3 -c 'import json,sys; print(json.dumps(json.load(sys.stdin), indent=2, ensure_ascii=False))' > stubs/data/addresses.json

if [ "$1" = "--map" ]; then
    mvn -B -q -f data/generate/pom.xml compile exec:exec
    mvn -B -q -f data/generate/pom.xml -Pverify compile exec:exec
    rm -f "$ZIP"
    (cd target/offline-map \
        && find offlineMap1012-gh -exec touch -d 2016-06-01T12:00:00Z {} + \
        && zip -q -r -9 -X "../../$ZIP" offlineMap1012-gh)
fi

# sqlite_hash / sqlite_size / offlineMap sizes in the main JSON files. The asset JSON and the
# server's first JSON (and its newer account version) name the asset database and no download;
# the update JSON names the server's database, its URL and byte size.
python3 - "$ASSET_DB" "$SERVER_DB" "$ZIP" <<'EOF'
import collections, hashlib, json, os, sys
asset_db, server_db, zip_file = sys.argv[1:4]
md5 = lambda p: hashlib.md5(open(p, 'rb').read()).hexdigest()
zip_size = os.path.getsize(zip_file)
for path, db, url in [('src/main/assets/en/main_json.txt', asset_db, ''),
                      ('stubs/data/main_json.json', asset_db, ''),
                      ('stubs/data/main_json_account.json', asset_db, ''),
                      ('stubs/data/main_json_update.json', server_db, 'http://api.portal.example/files/main.sqlite')]:
    doc = json.load(open(path, encoding='utf-8'), object_pairs_hook=collections.OrderedDict)
    doc['offlineMap']['fileSize'] = zip_size
    doc['offlineMap']['fileSize_v2'] = zip_size
    doc['sqlite_hash'] = md5(db)
    doc['sqlite_size'] = os.path.getsize(db) if url else 0
    doc['sqlite'] = url
    with open(path, 'w', encoding='utf-8') as f:
        f.write(json.dumps(doc, indent=2, ensure_ascii=False) + '\n')
    print(path, doc['sqlite_hash'], doc['sqlite_size'], zip_size)
EOF
