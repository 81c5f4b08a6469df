select id, name from {{ source('staging_hisinone', 'student') }}
