select s.id, s.name
from {{ source('staging_hisinone', 'ox_student') }} as s
