select id from {{ ref('fact_student') }} where id is null
